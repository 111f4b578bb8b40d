/*
 * Shows the player a list of missions and lets them take one. The constructor keeps the given
 * list, and onCreate copies it into the RecyclerView's adapter, with this dialog as the selection
 * listener. Picking a row sends an accept request for the active hero. When that request answers,
 * the dialog reloads the hero's missions and closes. The button closes the dialog without picking
 * anything.
 */
package de.belrivex.zombiewars.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.belrivex.zombiewars.AndroidLauncher;
import de.belrivex.zombiewars.R;
import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.ZombieWarsApplication;
import de.belrivex.zombiewars.list.MissionListAdapter;
import de.belrivex.zombiewars.network.CustomJsonRequest;
import de.belrivex.zombiewars.network.NetworkResponse;
import de.belrivex.zombiewars.pojo.Mission;

import java.util.LinkedList;
import java.util.List;

public class PickMissionDialog extends CustomDialog implements MissionListAdapter.OnSelectListener {
    private final AndroidLauncher launcher;

    /**
     * Builds the dialog and shows it at once, so callers get a dialog that is already on screen.
     */
    public static PickMissionDialog create(AndroidLauncher launcher, List<Mission> list) {
        PickMissionDialog dialog = new PickMissionDialog(launcher, list);
        dialog.show();
        return dialog;
    }

    public PickMissionDialog(AndroidLauncher launcher, List<Mission> missionList) {
        super(launcher, R.layout.pickmissiondialog);
        this.launcher = launcher;
        this.missionList = missionList;
    }

    private RecyclerView listview;
    private MissionListAdapter adapter;
    /**
     * The adapter's own copy of the missions, made in onCreate, so the caller's list is never
     * handed to the adapter.
     */
    private LinkedList<Mission> list;
    private final List<Mission> missionList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listview = findViewById(R.id.listView);
        // A null mission list is allowed and gives an empty list instead of a crash in the
        // adapter.
        if (missionList != null) {
            list = new LinkedList<>(missionList);
        } else {
            list = new LinkedList<>();
        }
        adapter = new MissionListAdapter(getContext(), list, this);
        listview.setLayoutManager(new LinearLayoutManager(getContext()));
        listview.setAdapter(adapter);
        Button button = (Button) findViewById(R.id.button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    @Override
    public void onItemSelected(Mission mission) {
        // The callback does not look at the response. Whenever onResponse runs, it reloads the
        // mission list for the same active hero and closes the dialog.
        ZombieWarsApplication.getInstance().acceptMission(ZombieWars.instance.getActiveHero(), mission, new NetworkResponse() {
            @Override
            public void onResponse(CustomJsonRequest response) {
                ZombieWarsApplication.getInstance().loadMissions(ZombieWars.instance.getActiveHero());
                dismiss();
            }
        });
    }
}
