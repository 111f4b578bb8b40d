/*
 * Shows three coin packages with their store prices and hands each choice back to the caller
 * through a Runnable. The constructor keeps the launcher so that onCreate can look up the prices.
 * create sets all three callbacks before showing, because they are only read when a button is
 * pressed. Every button dismisses the dialog, and the three purchase buttons then run their
 * callback.
 */
package de.belrivex.zombiewars.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.belrivex.zombiewars.AndroidLauncher;
import de.belrivex.zombiewars.R;

public class BuyCoinsDialog extends CustomDialog {

	private Runnable onCoin100Click;
	private Runnable onCoin205Click;
	private Runnable onCoin550Click;
	
	private final AndroidLauncher context;

	/**
	 * Builds, wires and shows the dialog in one step; the returned instance is already visible.
	 */
	public static BuyCoinsDialog create(AndroidLauncher context, Runnable onCoin100Click, Runnable onCoin205Click, Runnable onCoin550Click) {
		BuyCoinsDialog dialog = new BuyCoinsDialog(context);
		dialog.setOnCoin100Click(onCoin100Click);
		dialog.setOnCoin205Click(onCoin205Click);
		dialog.setOnCoin550Click(onCoin550Click);
		dialog.show();
		return dialog;
	}
	
	public BuyCoinsDialog(AndroidLauncher context) {
		super(context, R.layout.coindialog);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        ((TextView) findViewById(R.id.price100)).setText(context.getPrice("zwc100"));
		((Button) findViewById(R.id.btn100)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismiss comes first, so the dialog is closed before the callback runs. The
				// callback is run without a null check, so it must be set before the user can
				// press the button; the same holds for the other two purchase buttons.
				dismiss();
				onCoin100Click.run();
			}
			
		});
		
        ((TextView) findViewById(R.id.price205)).setText(context.getPrice("zw205"));
		((Button) findViewById(R.id.btn205)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				onCoin205Click.run();
			}
			
		});
		
        ((TextView) findViewById(R.id.price550)).setText(context.getPrice("zw600"));
		((Button) findViewById(R.id.btn550)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				onCoin550Click.run();
			}
			
		});
		
		((Button) findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {

			// Close button: dismisses without running any callback.
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public Runnable getOnCoin100Click() {
		return onCoin100Click;
	}

	public void setOnCoin100Click(Runnable onCoin100Click) {
		this.onCoin100Click = onCoin100Click;
	}

	public Runnable getOnCoin205Click() {
		return onCoin205Click;
	}

	public void setOnCoin205Click(Runnable onCoin205Click) {
		this.onCoin205Click = onCoin205Click;
	}

	public Runnable getOnCoin550Click() {
		return onCoin550Click;
	}

	public void setOnCoin550Click(Runnable onCoin550Click) {
		this.onCoin550Click = onCoin550Click;
	}

}
