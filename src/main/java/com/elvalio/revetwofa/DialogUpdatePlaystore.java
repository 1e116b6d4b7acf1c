/*
 * Non-cancelable dialog with one message and two labelled buttons, built entirely in the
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

public class DialogUpdatePlaystore extends Dialog {
    private static final String TAG = "DialogUpdate";
    private Context context;
    Button buttonYes, buttonNo;

    /**
     * Sizes the window to full width and content height, centered, on a transparent background so
     * only the layout's own shape shows. Because setCancelable(false) stops back presses and
     * outside taps from closing it, it closes only when code dismisses it.
     */
    public DialogUpdatePlaystore(Context context, String messageTitle,
                        String yesButtonLabel, String noButtonLabel) {
        super(context);
        this.context = context;
        setContentView(R.layout.dialog_update_playstore);
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        this.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT)); //clear grey background windows
        this.getWindow().setGravity(Gravity.CENTER);

        TextView textMessageContent = (TextView) findViewById(R.id.textMessageContent);
        buttonYes = (Button) findViewById(R.id.buttonYes);
        buttonNo = (Button) findViewById(R.id.buttonNo);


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
