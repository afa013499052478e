/*
 * Builds the help dialog: the app name as title, the help text as message, and an OK button that
 * only dismisses it.
 */
package com.prinenix.socialone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

final class DialogFactory {
	
	private DialogFactory() {
	}
	
	/**
	 * The help dialog.
	 */
	static Dialog create(Context context) {
		return new AlertDialog.Builder(context)
				.setTitle(R.string.app_name)
				.setMessage(R.string.help_text)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
