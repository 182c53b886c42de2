/*
 * Shows a titled alert whose OK button only dismisses it; a null context shows nothing.
 */
package com.wellario.util;

import android.app.AlertDialog;
import android.content.Context;

public class DialogUtil {

	public static void showAlert(Context context, String title, String message) {
		if (context != null) {
			new AlertDialog.Builder(context).setTitle(title).setMessage(message)
					.setPositiveButton(android.R.string.ok, null).show();
		}
	}

}
