/*
 * Shows the fixed help title and message with an OK button that only dismisses the dialog;
 * building it in onCreateDialog lets the DialogFragment recreate it, for example after rotation.
 */
package com.raltero.vinedownload.UT;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.raltero.vinedownload.R;

// How to use the app
public class HelpDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.help_title)
                .setMessage(R.string.help_message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
