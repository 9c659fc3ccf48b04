/*
 * Shows a system alert with a title and a list of choices, and reports the chosen index to an
 * IRunnable callback.
 */
package com.calnotro.mobile.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.calnotro.mobile.ui.dialog.interfaces.IRunnable;

public class UIAlertDialogEx {

	public static void showAlertSelectDialog(Context context, CharSequence title, CharSequence message, CharSequence[] selectItems, final IRunnable callback) {
    	AlertDialog.Builder alert = new AlertDialog.Builder(context);
    	alert.setTitle(title);
    	// The message is shown only when there are no items, since the list takes its place.
    	if (selectItems == null || selectItems.length == 0) {
    		alert.setMessage(message);
    	}
    	alert.setItems(selectItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	callback.run(which);
            }
        });
    	alert.show(); 
    }
}
