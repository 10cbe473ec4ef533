/*
 * Shows a full-screen translucent dialog that wraps a NumberPicker with a title, an OK button and
 * a Cancel button. The constructor picks a portrait or landscape layout, looks up the views and
 * sets the picker's range. Callers then set the title, the value and an OK listener, and read the
 * chosen value back with getValue. Cancel and OK both dismiss the dialog, and OK calls the
 * listener first.
 */
package com.galleza.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galleza.R;
import com.galleza.utils.ViewDimension;
import com.galleza.utils.WindowUtils;
import com.galleza.views.NumberPicker;

public class NumberPickerDialog extends Dialog {
    private NumberPicker mNumberPicker;
    private TextView mHeader;
    private Button mOkButton;

    public interface NumberPickerDialogListener {
    	void OnClickListener(NumberPickerDialog dialog);
    }

    public NumberPickerDialog(Activity activity, int startRange, int endRange, int stepRange) {
        // To make full screen.
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        // This must run before any findViewById below, because the views exist only once one of
        // the two layouts has been inflated.
        setContentView();

        this.setCancelable(true);

        mNumberPicker = (NumberPicker) findViewById(R.id.pref_num_picker);
        mNumberPicker.setRange(startRange, endRange, stepRange);

        mHeader = (TextView) findViewById(R.id.title);
        ViewDimension.setTextStyle(mHeader, 50);

        mOkButton = (Button)findViewById(R.id.ok);
        ViewDimension.setTextStyle(mOkButton, 36);
        
        Button mCancelButton = findViewById(R.id.cancel);
        ViewDimension.setTextStyle(mCancelButton, 36);
        mCancelButton.setOnClickListener(v -> dismiss());
    }

    public void setTitle(String title) {
    	mHeader.setText(title);
    }

    /**
     * Passing null leaves OK with no click handler, so a tap on it neither reports anything nor
     * dismisses the dialog.
     */
    public void setOkButtonListener(NumberPickerDialogListener listener) {
        View.OnClickListener clickListener = null;
        if (listener != null) {
            clickListener = v -> {
                listener.OnClickListener(NumberPickerDialog.this);
                dismiss();
            };
        }
        mOkButton.setOnClickListener(clickListener);
    }

    public int getValue() {
    	return this.mNumberPicker.getCurrent();
    }
    
    public void setValue(int value) {
    	this.mNumberPicker.setCurrent(value);
    }

    private void setContentView() {
        // The orientation is read only once, when the constructor calls this method, to choose
        // between the two layouts.
        if (WindowUtils.isPortrait()) {
            super.setContentView(R.layout.dialog_number_picker);
		} else {
            super.setContentView(R.layout.dialog_number_picker_land);
		}
    }
}
