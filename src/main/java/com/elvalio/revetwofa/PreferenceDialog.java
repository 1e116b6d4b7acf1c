/*
 * Builds a centred, full-width dialog with a transparent background from
 * R.layout.prefernce_dialog, showing a title, a text box prefilled with entryValue and two
 * caller-labelled buttons; click handling is attached afterwards through the two setters.
 */
package com.elvalio.revetwofa;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Dialog with an editable entry and yes/no buttons
 */
public class PreferenceDialog extends Dialog
{

    private static final String TAG = "DialogYesNo";

    Button buttonYes;
    Button buttonNo;

    private Context context;

    public PreferenceDialog(Context context, String title, String entryValue, String yesButton, String noButton)
    {
        super(context);

        this.context = context;
        setContentView(R.layout.prefernce_dialog);
        getWindow()
                .setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));// for
        // transparent
        // layout
        getWindow().setGravity(Gravity.CENTER);
        TextView txtTitle = (TextView) findViewById(R.id.textTitleContent);
        EditText edit_box = (EditText) findViewById(R.id.edit_box_entry);
        edit_box.setText(entryValue);
        edit_box.requestFocus();
        // Puts the cursor after the prefilled text; entryValue must be non-null because its length
        // is read.
        edit_box.setSelection(entryValue.length());
        // Titles containing "assword", such as "Password" or "Change password", switch the box to
        // masked password input.
        if(title.contains("assword")){
            edit_box.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        buttonYes = (Button) findViewById(R.id.buttonYes);
        buttonNo = (Button) findViewById(R.id.buttonNo);
        txtTitle.setText(title);
        buttonYes.setText(yesButton);
        buttonNo.setText(noButton);
    }

    /**
     * The buttons are looked up in the constructor, and nothing here dismisses the dialog, so the
     * listener passed in has to do that itself.
     */
    public void setYesClickListener(android.view.View.OnClickListener onClickListener)
    {
        buttonYes.setOnClickListener(onClickListener);
    }

    public void setNoClickListener(android.view.View.OnClickListener onClickListener)
    {
        buttonNo.setOnClickListener(onClickListener);
    }
}
