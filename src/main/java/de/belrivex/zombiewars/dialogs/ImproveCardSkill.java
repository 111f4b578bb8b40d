/*
 * Offers two upgrades for one attack of a card, damage or cost, and sends the choice to the
 * application's upgradeAttack. Both paths handle the response the same way. On success the active
 * hero's upgradePoints are increased, and the card returned in the response is parsed, saved and
 * refreshed in the game. The caller's runnable is then posted to the Gdx application loop. The
 * dialog closes as soon as a choice is sent, so the response is handled after it is gone.
 */
package de.belrivex.zombiewars.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.badlogic.gdx.Gdx;

import de.belrivex.zombiewars.AndroidLauncher;
import de.belrivex.zombiewars.R;
import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.ZombieWarsApplication;
import de.belrivex.zombiewars.network.CustomJsonRequest;
import de.belrivex.zombiewars.network.NetworkResponse;
import de.belrivex.zombiewars.pojo.CardAttack;
import de.belrivex.zombiewars.pojo.TcgeCard;

import org.json.JSONException;

public class ImproveCardSkill extends CustomDialog {

	private final TcgeCard card;
	private final CardAttack attack;
	/**
	 * Attack number appended to the upgrade key; for example, 2 gives "dmg2" or "cost2".
	 */
	private final int nr;
	private final AndroidLauncher context;
	private final Runnable runnable;

	public ImproveCardSkill(AndroidLauncher context, TcgeCard card, CardAttack attack, int nr, Runnable runnable) {
		super(context, R.layout.improveskilldialog);
		this.context = context;
		this.card = card;
		this.attack = attack;
		this.nr = nr;
		this.runnable = runnable;
	}

	/**
	 * Any exception from building or showing is swallowed, so a failure shows nothing and reports
	 * nothing.
	 */
	public static void create(AndroidLauncher context, TcgeCard card, CardAttack attack, int nr, Runnable runnable) {
		try {
			new ImproveCardSkill(context, card, attack, nr, runnable).show();
		} catch(Exception e) {
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((Button) findViewById(R.id.buttondmg)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The request is sent before dismiss, and its result arrives later through the
				// callback.
				dmgButtonClick();
				dismiss();
			}

		});
		// Hides the cost upgrade when basic plus special cost is below 2: 1 + 0 hides it, while 1
		// + 1 keeps it visible.
		if(attack.getCostBasic() + attack.getCostSpecial() < 2) {
			findViewById(R.id.costlayout).setVisibility(View.GONE);
		}
		((Button) findViewById(R.id.buttoncost)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				costButtonClick();
				dismiss();
			}

		});
        ((Button) findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
			
		});
	}

	private void costButtonClick() {
		ZombieWarsApplication.getInstance().upgradeAttack(context, ZombieWars.instance.getActiveHero(), card, attack, "cost" + nr, "0", new NetworkResponse() {

			@Override
			public void onResponse(CustomJsonRequest jsobj) {
				// A missing status counts as error; on any failure nothing changes and the
				// runnable is not posted.
				if (jsobj.response.optString("status", "error").equals("success")) {
					ZombieWars.instance.getActiveHero().upgradePoints++;
					try {
						TcgeCard card = AndroidLauncher.parseCard(jsobj.response.getJSONObject("card"));
						ZombieWarsApplication.getInstance().saveCard(card);
						context.getGame().refreshCard(card);
					} catch(JSONException e) {
						Log.w("ZombieWars", e.getMessage(), e);
					}
					// The runnable is handed to the Gdx application loop instead of being run on
					// the thread that delivers the response.
					Gdx.app.postRunnable(runnable);
				}
			}

		});
	}

	private void dmgButtonClick() {
		ZombieWarsApplication.getInstance().upgradeAttack(context, ZombieWars.instance.getActiveHero(), card, attack, "dmg" + nr, "0", new NetworkResponse() {

			@Override
			public void onResponse(CustomJsonRequest jsobj) {
				// Same handling as the cost upgrade, with only the dmg key differing.
				if (jsobj.response.optString("status", "error").equals("success")) {
					ZombieWars.instance.getActiveHero().upgradePoints++;
					try {
						TcgeCard card = AndroidLauncher.parseCard(jsobj.response.getJSONObject("card"));
						ZombieWarsApplication.getInstance().saveCard(card);
						context.getGame().refreshCard(card);
					} catch(JSONException e) {
						Log.w("ZombieWars", e.getMessage(), e);
					}
					Gdx.app.postRunnable(runnable);
				}
			}

		});
	}

}
