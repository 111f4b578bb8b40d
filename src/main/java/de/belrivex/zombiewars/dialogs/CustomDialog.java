/*
 * Base for the game's dialogs: it applies the custom style, stops outside touches from closing the
 * dialog, and in onCreate inflates the layout id passed by the subclass, without a title bar and
 * with the dialog animation.
 */
package de.belrivex.zombiewars.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import de.belrivex.zombiewars.R;

public class CustomDialog extends Dialog {

	protected final Context c;
	private final int layout;

	public CustomDialog(Context context, int layout) {
		super(context, R.style.customdialog);
		this.c = context;
		this.layout = layout;
		setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title feature must be requested before setContentView, or Android rejects the
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layout);
		getWindow().setWindowAnimations(R.style.DialogAnimation);
	}
}
