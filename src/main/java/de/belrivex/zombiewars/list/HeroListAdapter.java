/*
 * Adapts a list of Hero objects to RecyclerView rows inflated from entry_hero. Each row shows the
 * hero's name, level text and a portrait loaded over the network, and a tap on the row is passed
 * to an optional listener. The list is held rather than copied, so changes to it appear once the
 * adapter is notified. ViewHolder caches each row's views and the hero bound to it, and the click
 * handler reads that hero when the tap happens.
 */
package de.belrivex.zombiewars.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;

import de.belrivex.zombiewars.R;
import de.belrivex.zombiewars.ZombieWarsApplication;
import de.belrivex.zombiewars.pojo.Hero;

import java.util.List;

/**
 * Binds Hero rows: name, level and portrait. An entry with an id below 1 shows its name alone.
 */
public class HeroListAdapter extends RecyclerView.Adapter<HeroListAdapter.ViewHolder> {

    private final List<Hero> mValues;
    private final OnSelectListener mListener;

    public HeroListAdapter(List<Hero> items, OnSelectListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.entry_hero, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mNameView.setText(holder.mItem.name);
        // Only heroes with a positive id get level text and a portrait. Entries with id 0 or below
        // leave those two views untouched.
        if (holder.mItem.id > 0) {
            holder.mLevelView.setText(holder.mView.getContext().getString(R.string.heroLevel, holder.mItem.level));
            // The URL is built from ENDPOINT and the portrait number: portrait 7 gives ENDPOINT +
            // "portrait/hero7.jpg". The application's shared ImageLoader fetches and caches the
            // image.
            holder.mImage.setImageUrl(ZombieWarsApplication.ENDPOINT + "portrait/hero" + holder.mItem.portrait + ".jpg",
                    ZombieWarsApplication.getInstance().getImageLoader());
        }
        // A new listener is set on every bind. It reads holder.mItem when tapped, so it reports
        // the hero bound last. With a null listener a tap does nothing.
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
     * Looks up the row's views once, when the holder is created, so binding does no view lookup.
     * R.id.desc is the view that holds the level text.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mNameView;
        public final TextView mLevelView;
        public final NetworkImageView mImage;
        public Hero mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mNameView = view.findViewById(R.id.name);
            mLevelView = view.findViewById(R.id.desc);
            mImage = view.findViewById(R.id.image);
        }
    }

    /**
     * Receives the Hero of the row that was tapped.
     */
    public interface OnSelectListener {
        void onItemSelected(Hero hero);
    }
}
