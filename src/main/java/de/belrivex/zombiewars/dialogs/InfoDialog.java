/*
 * Shows a caption and body with one button that runs an optional callback and then closes. The two
 * create overloads differ when something fails: the one without a callback swallows exceptions and
 * returns null, while the one with a callback lets them propagate.
 */
package de.belrivex.zombiewars.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.belrivex.zombiewars.AndroidLauncher;
import de.belrivex.zombiewars.R;

public class InfoDialog extends CustomDialog {

	private final String caption;
	private final String body;
	protected Runnable onClick;

	public static InfoDialog create(AndroidLauncher context, String caption, String body) {
		try {
			InfoDialog dialog = new InfoDialog(context, caption, body);
			dialog.show();
			return dialog;
		} catch(Exception e) {
			return null;
		}
	}

	public static InfoDialog create(AndroidLauncher context, String caption, String body, Runnable onClick) {
		InfoDialog dialog = new InfoDialog(context, caption, body);
		dialog.setOnClick(onClick);
		dialog.show();
		return dialog;
	}
	
	public InfoDialog(AndroidLauncher context, String caption, String body) {
		super(context, R.layout.infodialog);
		this.caption = caption;
		this.body = body;
		// Keeps outside touches from closing the dialog, as the base class does.
		setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((TextView) findViewById(R.id.caption)).setText(caption);
		((TextView) findViewById(R.id.body)).setText(body);
		((Button) findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The callback may be null; it runs before dismiss.
				if(onClick != null) {
					onClick.run();
				}
				dismiss();
			}
		});
	}

	public void setOnClick(Runnable onClick) {
		this.onClick = onClick;
	}

}
