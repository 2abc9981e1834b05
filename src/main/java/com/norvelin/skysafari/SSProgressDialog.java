/*
 * A ProgressDialog that passes its context to the base and adds nothing more.
 */
package com.norvelin.skysafari;

import android.app.ProgressDialog;
import android.content.Context;

// The app's progress dialog.
public class SSProgressDialog extends ProgressDialog
{
	public SSProgressDialog(Context context)
	{
		super(context);
	}
}
