/*
 * Lists the player's heroes plus a trailing create-hero entry and forwards the choice to the
 * launcher. A selected id below 1 starts hero creation, and any other id becomes the last hero;
 * the dialog closes either way.
 */
package de.belrivex.zombiewars.dialogs;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.belrivex.zombiewars.AndroidLauncher;
import de.belrivex.zombiewars.R;
import de.belrivex.zombiewars.list.HeroListAdapter;
import de.belrivex.zombiewars.pojo.Hero;

import java.util.LinkedList;
import java.util.List;

public class HeroSelectDialog extends CustomDialog implements HeroListAdapter.OnSelectListener {

	private final AndroidLauncher launcher;
	private final List<Hero> heroList;

	private RecyclerView listview;
	private HeroListAdapter adapter;
	private List<Hero> list;

	public static HeroSelectDialog create(AndroidLauncher launcher, List<Hero> heroList) {
		HeroSelectDialog dialog = new HeroSelectDialog(launcher, heroList);
		dialog.show();
		return dialog;
	}

	public HeroSelectDialog(AndroidLauncher launcher, List<Hero> heroList) {
		super(launcher, R.layout.heroselectdialog);
		this.launcher = launcher;
		this.heroList = heroList;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		listview = (RecyclerView) findViewById(R.id.listView);
		// The list is copied, so the appended entry does not change the caller's list. A null list
		// gives only the create entry.
		if (heroList != null) {
			list = new LinkedList<Hero>(heroList);
		} else {
			list = new LinkedList<Hero>();
		}
		// Entry labelled with the create-hero string; its id is whatever a new Hero holds, and
		// onItemSelected compares that id against 1.
		Hero hero = new Hero();
		hero.name = getContext().getString(R.string.createHero);
		list.add(hero);
		adapter = new HeroListAdapter(list, this);
		listview.setLayoutManager(new LinearLayoutManager(getContext()));
		listview.setAdapter(adapter);
	}

	@Override
	public void onItemSelected(Hero hero) {
		if (hero.id < 1) {
			launcher.createHero();
		} else {
			launcher.setLastHero(hero.id);
		}
		dismiss();
	}

}
