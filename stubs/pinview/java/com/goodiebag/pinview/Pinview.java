/*
 * Stand-in for com.goodiebag.pinview.Pinview (not served here): a row of one-digit boxes. The
 * layout sets how many with app:pinLength (res/values/attrs_pinview.xml). Typing a digit moves to
 * the next box; once every box holds a digit, PinViewEventListener.onDataEntered is called, with
 * fromUser false when setValue filled them.
 */
package com.goodiebag.pinview;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.elvalio.revetwofa.R;

import java.util.ArrayList;
import java.util.List;

public class Pinview extends LinearLayout {
    private final List<EditText> boxes = new ArrayList<>();
    private PinViewEventListener listener;
    private boolean settingValue;

    public Pinview(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Pinview);
        // This stub reads only pinLength; the library's Pinview also takes attributes such as
        // app:password, app:hint and app:inputType, which are ignored here.
        int length = a.getInt(R.styleable.Pinview_pinLength, 4);
        a.recycle();
        setOrientation(HORIZONTAL);
        for (int i = 0; i < length; i++) {
            final int next = i + 1;
            EditText box = new EditText(context);
            box.setInputType(InputType.TYPE_CLASS_NUMBER);
            box.setFilters(new InputFilter[]{DigitsKeyListener.getInstance("0123456789"), new InputFilter.LengthFilter(1)});
            box.setGravity(Gravity.CENTER);
            box.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (settingValue) {
                        return;
                    }
                    // Focus only moves forward in this stub; in the library, deleting from a box
                    // moves focus back to the previous one.
                    if (s.length() == 1 && next < boxes.size()) {
                        boxes.get(next).requestFocus();
                    }
                    notifyIfFull(true);
                }
            });
            boxes.add(box);
            addView(box, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public String getValue() {
        StringBuilder value = new StringBuilder();
        for (EditText box : boxes) {
            value.append(box.getText());
        }
        return value.toString();
    }

    public void setValue(String value) {
        settingValue = true;
        for (int i = 0; i < boxes.size(); i++) {
            boxes.get(i).setText(i < value.length() ? value.substring(i, i + 1) : "");
        }
        settingValue = false;
        notifyIfFull(false);
    }

    public void setPinViewEventListener(PinViewEventListener listener) {
        this.listener = listener;
    }

    private void notifyIfFull(boolean fromUser) {
        for (EditText box : boxes) {
            if (box.length() == 0) {
                return;
            }
        }
        if (listener != null) {
            listener.onDataEntered(this, fromUser);
        }
    }

    public interface PinViewEventListener {
        void onDataEntered(Pinview pinview, boolean fromUser);
    }
}
