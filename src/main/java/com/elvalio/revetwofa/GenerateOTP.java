/*
 * Background thread that recomputes the TOTP for one account each time the previous code expires.
 * It posts the code, its remaining seconds, the account ID, the time used and the thread name to
 * the UI handler. The clock is the device time shifted by SplashScreen.time_difference, in whole
 * seconds.
 */
package com.elvalio.revetwofa;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elvalio.revetwofa.utils.Utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class GenerateOTP extends Thread
{

	/**
	 * Static, so building another generator sends every still-running one's messages to the newest
	 * handler, and receivers tell them apart by the Id_otp name.
	 */
	private static Handler handler;
	private static Activity context;
	private static boolean myBol;
	private boolean m_abortOTP = false;
	private volatile boolean running = true;
	int x = 0;
	int expireTime = 0;
	int accId;
	SecureWrapper secureWrapper;

	public GenerateOTP(Handler h, Activity c, int accId, String tName, SecureWrapper secureWrapper)
	{
		handler = h;
		context = c;
		setName(tName);
		this.accId = accId;
		this.secureWrapper = secureWrapper;
	}

	/**
	 * running is only checked between cycles, so the thread can keep sleeping for up to the
	 * current expiry before it ends.
	 */
	public void terminate() {
		running = false;
	}

	@Override
	public void run()
	{
		while (running)
		{
			long currentTime = (System.currentTimeMillis() + SplashScreen.time_difference) / 1000;
			int otp = secureWrapper.generateTOTP(accId, currentTime);
			expireTime = secureWrapper.getOtpExpireTime(accId, currentTime);

			Utils.sop("Generate OTP currentTime=" + currentTime + "," + expireTime);
			Utils.sop("Generate OTP Acc Id" + accId);
			Message msg = new Message();
			Bundle bd1 = new Bundle();
			bd1.putString("Id_otp", getName());
			bd1.putInt("expireTime", expireTime);
			bd1.putInt("otp", otp);
			bd1.putInt("accId", accId);
			bd1.putLong("epochTime", currentTime);
			msg.obj = bd1;
			handler.sendMessage(msg);

			// wait until the current OTP expires, in half-second steps
			for(int i = 0; i < expireTime * 2; i++)
			{
				// expireTime * 2 sleeps of 500 ms add up to expireTime seconds, e.g. 12 steps for
				// 6 s; an interrupt skips one step but does not end the wait.
				try
				{
					sleep(500);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
					Logger.getLogger(SecureWrapper.class.getName()).log(Level.SEVERE, null, e);
				}
			}
		}
	}
}
