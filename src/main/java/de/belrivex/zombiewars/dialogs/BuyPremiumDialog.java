/*
 * Offers the premium purchase with its store price and runs an optional callback when the buy
 * button is pressed. create sets the callback before showing, and onCreate fills in the price from
 * the launcher.
 */
package de.belrivex.zombiewars.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.belrivex.zombiewars.AndroidLauncher;
import de.belrivex.zombiewars.R;

public class BuyPremiumDialog extends CustomDialog {

	private Runnable onClick;
	private final AndroidLauncher context;

	public static BuyPremiumDialog create(AndroidLauncher context, Runnable onClick) {
		BuyPremiumDialog dialog = new BuyPremiumDialog(context);
		dialog.setOnClick(onClick);
		dialog.show();
		return dialog;
	}
	
	public BuyPremiumDialog(AndroidLauncher context) {
		super(context, R.layout.premiumdialog);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        ((TextView) findViewById(R.id.price)).setText(context.getPrice("zwprem"));
		((Button) findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A null callback is allowed; the dialog still closes, and only after any callback
				// has run.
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

	public Runnable getOnClick() {
		return onClick;
	}
	
}
