/*
 * Asks the user to confirm: the first button runs the optional callback and closes, and the second
 * only closes. Caption and body are fixed at construction and written into the views in onCreate.
 */
package de.belrivex.zombiewars.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.belrivex.zombiewars.AndroidLauncher;
import de.belrivex.zombiewars.R;

public class ConfirmationDialog extends CustomDialog {

	private final String caption;
	private final String body;
	protected Runnable onClick;

	/**
	 * Any exception while building or showing is swallowed and null is returned, so callers must
	 * handle a null dialog.
	 */
	public static ConfirmationDialog create(AndroidLauncher context, String caption, String body, Runnable onClick) {
		try {
			ConfirmationDialog dialog = new ConfirmationDialog(context, caption, body);
			dialog.setOnClick(onClick);
			dialog.show();
			return dialog;
		} catch(Exception e) {
			return null;
		}
	}
	
	public ConfirmationDialog(AndroidLauncher context, String caption, String body) {
		super(context, R.layout.confirmdialog);
		this.caption = caption;
		this.body = body;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((TextView) findViewById(R.id.caption)).setText(caption);
		((TextView) findViewById(R.id.body)).setText(body);
		((Button) findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null callback is skipped, and the dialog still closes after any callback has
				// run.
				if(onClick != null) {
					onClick.run();
				}
				dismiss();
			}
		});
        ((Button) findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {

            // Cancel path: closes without running the callback.
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
	}

	public void setOnClick(Runnable onClick) {
		this.onClick = onClick;
	}

}
