package com.elvalio.revetwofa.jobs;

import static org.junit.Assert.assertEquals;

import com.elvalio.revetwofa.AppHost;
import com.elvalio.revetwofa.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Test
    public void newNumberSignsInBySmsCode() throws Exception {
        AppHost host = new AppHost();
        assertEquals(MainActivity.class, host.signIn("9800000001").getClass());
    }
}
