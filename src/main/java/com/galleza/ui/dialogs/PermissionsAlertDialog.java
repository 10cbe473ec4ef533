/*
 * Shows a full-screen translucent permissions prompt with a title, a description and Yes and No
 * buttons. The constructor inflates the layout and wires the buttons to two internal click
 * handlers. Those handlers forward to the DialogInterface listeners stored through the setters,
 * then dismiss the dialog. The setters can be called any time before a button is tapped, because
 * the handlers read the fields at click time.
 */
package com.galleza.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galleza.R;
import com.galleza.utils.ViewDimension;

public class PermissionsAlertDialog extends Dialog {
    public PermissionsAlertDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        super.setContentView(R.layout.dialog_alert_permissions);

        // The two listener fields are usable here because instance initializers run right after
        // the super call, before the rest of the constructor body.
        initViews();

    }

    private void initViews() {
        // Title
        TextView title = (TextView) findViewById(R.id.title);
        ViewDimension.setTextStyle(title, 64);

        // Permission Desc 1
        TextView permissionsDesc1 = (TextView) findViewById(R.id.permission_desc1);
        ViewDimension.setTextStyle(permissionsDesc1, 59);

        // Yes
        Button btn_Yes = (Button) findViewById(R.id.yes);
        btn_Yes.setOnClickListener(yesClickInternal);
        ViewDimension.setTextStyle(btn_Yes, 36);

        // No
        Button btn_No = (Button) findViewById(R.id.no);
        btn_No.setOnClickListener(noClickInternal);
        ViewDimension.setTextStyle(btn_No, 36);
    }

    /**
     * Reports BUTTON_POSITIVE with this dialog as the DialogInterface, then dismisses. yesClicked
     * must be set before Yes is tapped, because it is called without a null check.
     */
    private final View.OnClickListener yesClickInternal = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            yesClicked.onClick(PermissionsAlertDialog.this, Dialog.BUTTON_POSITIVE);
            PermissionsAlertDialog.this.dismiss();
        }
    };

    /**
     * Works like the Yes handler but reports BUTTON_NEGATIVE through noClicked, which likewise
     * must be set first.
     */
    private final View.OnClickListener noClickInternal = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            noClicked.onClick(PermissionsAlertDialog.this, Dialog.BUTTON_NEGATIVE);
            PermissionsAlertDialog.this.dismiss();
        }
    };



    private DialogInterface.OnClickListener yesClicked;
    private DialogInterface.OnClickListener noClicked;
    public void setOnYesClickListener(DialogInterface.OnClickListener listener)
    {
        this.yesClicked = listener;
    }
    public void setOnNoClickedListener(DialogInterface.OnClickListener listener)
    {
        this.noClicked = listener;
    }
}
