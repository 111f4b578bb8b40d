/*
 * Binds a list of Mission objects into RecyclerView rows inflated from entry_mission. For each row
 * it turns the mission's element into a localized label and a chip image read from the app assets.
 * It then formats the mission text from the mission's type, amount and element label, and fills
 * the XP and coin reward lines. Taps go to an optional OnSelectListener with the mission the row
 * currently shows. The list is held by reference, so changes to it appear on the next bind and
 * RecyclerView must be notified of them.
 */
package de.belrivex.zombiewars.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.belrivex.zombiewars.R;
import de.belrivex.zombiewars.pojo.Mission;
import de.belrivex.zombiewars.pojo.TcgeCard;

import java.io.InputStream;
import java.util.List;

public class MissionListAdapter extends RecyclerView.Adapter<MissionListAdapter.ViewHolder> {

    /**
     * Backing list; the positions passed to onBindViewHolder index straight into it.
     */
    private final List<Mission> mValues;
    private final OnSelectListener mListener;

    /**
     * Used for string resources and the asset manager during binding.
     */
    final private Context context;

    public MissionListAdapter(Context context, List<Mission> items, OnSelectListener listener) {
        mValues = items;
        mListener = listener;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.entry_mission, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Stored on the holder so the click listener reads the mission bound now, not one captured
        // at an earlier bind.
        holder.mItem = mValues.get(position);
        final Mission mission = holder.mItem;

        // An element value outside the five checked keeps this empty, so the mission text is
        // formatted with an empty element label.
        String element = "";

        if (mission.getMissionElement() == TcgeCard.ELEMENT_NONE) {
            element = context.getString(R.string.elementAny);
        } else if (mission.getMissionElement() == TcgeCard.ELEMENT_MEAT) {
            element = context.getString(R.string.meat);
        } else if (mission.getMissionElement() == TcgeCard.ELEMENT_BLOOD) {
            element = context.getString(R.string.blood);
        } else if (mission.getMissionElement() == TcgeCard.ELEMENT_PSYCHO) {
            element = context.getString(R.string.psycho);
        } else if (mission.getMissionElement() == TcgeCard.ELEMENT_GHOST) {
            element = context.getString(R.string.demon);
        }

        // Each bind opens and decodes the chip again. Any element not matched below, ELEMENT_NONE
        // included, gets the generic chip; for example ELEMENT_BLOOD opens data/chip_blood.png.
        try {
            InputStream chip =
                            (mission.getMissionElement() == TcgeCard.ELEMENT_MEAT ? context.getAssets().open("data/chip_meat.png") :
                            mission.getMissionElement() == TcgeCard.ELEMENT_BLOOD ? context.getAssets().open("data/chip_blood.png") :
                                    mission.getMissionElement() == TcgeCard.ELEMENT_PSYCHO ? context.getAssets().open("data/chip_psycho.png") :
                                    mission.getMissionElement() == TcgeCard.ELEMENT_GHOST ? context.getAssets().open("data/chip_ghost.png") :
                                            context.getAssets().open("data/chip_generic.png"));
            Drawable d = Drawable.createFromStream(chip, null);
            chip.close();
            holder.mImage.setImageDrawable(d);
        } catch (Exception e) {
            Log.w("ZombieWars", e.getMessage(), e);
        }

        // Unmapped mission types leave the text empty.
        String content = "";

        // Mission types: 1-3 are PvE, 4-6 are PvP
        if (mission.getMissionType() == Mission.MISSION_PVEDEALDMG) {
            // For every mission type the format arguments are the amount first and the element
            // label second.
            content = context.getString(R.string.missionPveDmg, mission.getMissionAmount(), element);
        } else if (mission.getMissionType() == Mission.MISSION_PVEKILLENEMY) {
            content = context.getString(R.string.missionPveKill, mission.getMissionAmount(), element);
        } else if (mission.getMissionType() == Mission.MISSION_PVEUPGRADE) {
            content = context.getString(R.string.missionPveUpgrade, mission.getMissionAmount(), element);
        } else if (mission.getMissionType() == Mission.MISSION_PVPDEALDMG) {
            content = context.getString(R.string.missionPvpDmg, mission.getMissionAmount(), element);
        } else if (mission.getMissionType() == Mission.MISSION_PVPKILLENEMY) {
            content = context.getString(R.string.missionPvpKill, mission.getMissionAmount(), element);
        } else if (mission.getMissionType() == Mission.MISSION_PVPUPGRADE) {
            content = context.getString(R.string.missionPvpUpgrade, mission.getMissionAmount(), element);
        }

        holder.mContentView.setText(content);

        // Each branch sets the text, including the empty case, because a recycled holder would
        // otherwise keep the previous row's XP text.
        if (mission.getXp() > 0) {
            holder.mXpView.setText(context.getString(R.string.xpReward, mission.getXp()));
        } else {
            holder.mXpView.setText("");
        }

        // A positive amount only produces text for a coin reward; any other reward clears it.
        if (mission.getRewardAmount() > 0 && mission.getRewardType() == Mission.MISSIONREWARD_COIN) {
            holder.mRewardView.setText(context.getString(R.string.rewardedCoins, mission.getRewardAmount()));
        } else {
            holder.mRewardView.setText("");
        }

        // A new listener replaces the old one on every bind, and nothing is reported when no
        // listener was given.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != mListener) {
                    mListener.onItemSelected(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Caches the row's views once per inflated layout, so binding needs no view lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public TextView mXpView;
        public TextView mContentView;
        public TextView mRewardView;
        public ImageView mImage;
        public View entry;
        public Mission mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            // The XP line is the view with id desc, and the mission text is the one with id name.
            mXpView = view.findViewById(R.id.desc);
            mRewardView = view.findViewById(R.id.reward);
            mContentView = view.findViewById(R.id.name);
            mImage = view.findViewById(R.id.image);
            entry = view.findViewById(R.id.entry);
        }

        @Override
        public String toString() {
            // Adds the mission text so a logged holder shows which row it is.
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }

    /**
     * Receives the mission of the tapped row.
     */
    public interface OnSelectListener {
        void onItemSelected(Mission mission);
    }
}
