/*
 * Asks for a deck name, prefilled with the old one, and writes a valid name into the currently
 * visible deck before running the caller's callback. setCancelable(false) keeps the back key from
 * closing it, so the dialog ends only when a valid name is entered.
 */
package de.belrivex.zombiewars.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.belrivex.zombiewars.R;
import de.belrivex.zombiewars.ZombieWars;

public class DeckNameDialog extends CustomDialog {

	private final Runnable ok;
	private final String oldName;

	private TextView error;
	private EditText inputName;

	private Button okButton;

	public static DeckNameDialog create(Context context, String oldName, Runnable ok) {
		DeckNameDialog dialog = new DeckNameDialog(context, oldName, ok);
		dialog.show();
		return dialog;
	}
	
	public DeckNameDialog(Context context, String oldName, Runnable ok) {
		super(context, R.layout.decknamedialog);
		this.oldName = oldName;
		this.ok = ok;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setCancelable(false);
     
		error = (TextView) findViewById(R.id.errormsg);
		inputName = (EditText) findViewById(R.id.namefield);
		inputName.setText(oldName);
		okButton = (Button) findViewById(R.id.button);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				okClicked();
			}
		});
	}

	private void okClicked() {
		// The whole text must be word characters: "Deck_2" passes, while "Deck 2" or an empty
		// field shows the error and keeps the dialog open.
		if (!inputName.getText().toString().matches("\\w+")) {
			error.setText(R.string.onlyLatinCharacters);
			return;
		}
		// The deck is renamed before ok runs, so the callback sees the new name.
		ZombieWars.instance.getVisibleDeck().name = inputName.getText().toString();
		ok.run();
		dismiss();
	}
}
