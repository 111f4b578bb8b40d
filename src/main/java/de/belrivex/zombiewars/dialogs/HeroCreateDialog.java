/*
 * Creates a hero from a typed name and a portrait picked from a horizontal list. The name is
 * checked locally and then sent with the portrait to the application. The response callback
 * decides the outcome. On success the player is synced, the new hero is stored as the last hero
 * and chosen, and the dialog closes. Otherwise an error is shown and the dialog stays open.
 */
package de.belrivex.zombiewars.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.belrivex.zombiewars.AndroidLauncher;
import de.belrivex.zombiewars.R;
import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.ZombieWarsApplication;
import de.belrivex.zombiewars.list.PortraitListAdapter;
import de.belrivex.zombiewars.network.CustomJsonRequest;
import de.belrivex.zombiewars.network.NetworkResponse;

import java.util.LinkedList;
import java.util.List;

public class HeroCreateDialog extends CustomDialog implements PortraitListAdapter.OnSelectListener {

	private TextView errormsg;
	private EditText namefield;
	
	private final AndroidLauncher launcher;
	/**
	 * Portrait sent if the user picks none; onItemSelected replaces it.
	 */
	private Integer portrait = 1;

	public HeroCreateDialog(AndroidLauncher launcher) {
		super(launcher, R.layout.herocreatedialog);
		this.launcher = launcher;
	}

	public static HeroCreateDialog create(AndroidLauncher launcher) {
		HeroCreateDialog dialog = new HeroCreateDialog(launcher);
		dialog.show();
		return dialog;
	}

	private void createHero() {
		// The checks run in order and stop at the first failure: "Bob" passes the character check
		// but fails the length check, and "Bobby" passes both.
		if (!namefield.getText().toString().matches("\\w+")) {
			errormsg.setText(R.string.onlyLatinCharacters);
			return;
		}
		if(namefield.getText().toString().trim().length() < 4) {
			errormsg.setText(R.string.heroNameTooShort);
			return;
		}
		// The trimmed name is sent; the dialog stays open until the network response arrives.
		ZombieWarsApplication.getInstance().createHero(namefield.getText().toString().trim(), portrait, new NetworkResponse() {

			@Override
			public void onResponse(CustomJsonRequest jsobj) {
				// A missing status counts as failure, and every non-success response is reported
				// as an already taken name.
				if (jsobj.response.optString("status", "").equals("success")) {
					final Long newId = jsobj.response.optLong("id");
					// Storing and choosing the hero waits for the player sync to call back, so the
					// new id is applied only after the sync has finished.
					ZombieWarsApplication.getInstance().syncPlayer(new Runnable() {
						
						@Override
						public void run() {
							ZombieWarsApplication.getInstance().setLastHero(newId);
							ZombieWars.instance.chooseHero(newId);
							dismiss();
						}
					});
				} else {
					errormsg.setText(getContext().getString(R.string.alreadyTaken));
				}
			}
			
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		errormsg = (TextView) findViewById(R.id.errormsg);
		namefield = (EditText) findViewById(R.id.namefield);
		
		RecyclerView listview = (RecyclerView) findViewById(R.id.listView);
        listview.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        
        List<Integer> list = new LinkedList<Integer>();
        // Offers portrait numbers 1 to 20.
        for(int i = 1; i <= 20; i++) {
        	list.add(i);
        }
		PortraitListAdapter adapter = new PortraitListAdapter(list, this);
		listview.setAdapter(adapter);

        ((Button) findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {
			
			// First button cancels without creating a hero.
			@Override
			public void onClick(View v) {
				dismiss();
			}
			
		});
		
        ((Button) findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
			
			// Second button runs validation and, if it passes, the create request.
			@Override
			public void onClick(View v) {
				createHero();
			}
			
		});
	}

	@Override
	public void onItemSelected(Integer portrait) {
		this.portrait = portrait;
	}
}
