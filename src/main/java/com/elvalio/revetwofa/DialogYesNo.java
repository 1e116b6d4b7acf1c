/*
 * Non-cancelable dialog with a title, a message and two labelled buttons, built entirely in the
 * constructor; callers attach actions afterwards through the two listener setters.
 */
package com.elvalio.revetwofa;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class DialogYesNo extends Dialog {
    private static final String TAG = "DialogYesNo";
    private Context context;
    Button buttonYes, buttonNo;

    /**
     * titleMessage fills the title view and messageTitle the message view. The window is full
     * width, content height, centered and transparent behind the layout. Because
     * setCancelable(false) stops back presses and outside taps from closing it, it closes only
     * when code dismisses it.
     */
    public DialogYesNo(Context context, String titleMessage, String messageTitle,
                       String yesButtonLabel, String noButtonLabel) {
        super(context);
        this.context = context;
        setContentView(R.layout.dialog_yes_no);
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        this.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT)); //clear grey background windows
        this.getWindow().setGravity(Gravity.CENTER);

        TextView textTitleContent = (TextView) findViewById(R.id.textTitleContent);
        TextView textMessageContent = (TextView) findViewById(R.id.textMessageContent);
        buttonYes = (Button) findViewById(R.id.buttonYes);
        buttonNo = (Button) findViewById(R.id.buttonNo);

        textTitleContent.setText(titleMessage);
        textMessageContent.setText(messageTitle);
        buttonYes.setText(yesButtonLabel);
        buttonNo.setText(noButtonLabel);
        setCancelable(false);
    }

    /**
     * Replaces any earlier yes listener; until one is set, pressing yes does nothing.
     */
    public void setYesClickListener(View.OnClickListener onClickListener) {
        buttonYes.setOnClickListener(onClickListener);
    }
    public void setNoClickListener(View.OnClickListener onClickListener) {
        buttonNo.setOnClickListener(onClickListener);
    }
}
