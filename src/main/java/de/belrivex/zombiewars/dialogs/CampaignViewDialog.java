/*
 * Displays a campaign's name and description in the info layout, with the button relabelled to
 * enter, and runs an optional callback when it is pressed. Both texts are resolved once in the
 * constructor, in the language read from the game's messages, so a later language change does not
 * update a dialog that is already built.
 */
package de.belrivex.zombiewars.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.belrivex.zombiewars.AndroidLauncher;
import de.belrivex.zombiewars.R;
import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.pojo.Campaign;

public class CampaignViewDialog extends CustomDialog {

	private final String caption;
	private final String body;
	protected Runnable onClick;

	public static CampaignViewDialog create(AndroidLauncher context, Campaign campaign, Runnable onClick) {
		CampaignViewDialog dialog = new CampaignViewDialog(context, campaign);
		dialog.setOnClick(onClick);
		dialog.show();
		return dialog;
	}
	
	public CampaignViewDialog(AndroidLauncher context, Campaign campaign) {
		super(context, R.layout.infodialog);
		// Caption and body are looked up here, so the campaign and ZombieWars.instance must be
		// available before the dialog is constructed.
		this.caption = campaign.getName(ZombieWars.instance.msg.get("language"));
		this.body = campaign.getDesc(ZombieWars.instance.msg.get("language"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((TextView) findViewById(R.id.caption)).setText(caption);
		((TextView) findViewById(R.id.body)).setText(body);
		((Button) findViewById(R.id.button)).setText(R.string.enter);
		((Button) findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Runs the callback first, if one is set, and dismisses afterwards.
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
