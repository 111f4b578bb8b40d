/*
 * Shows a list of hero portraits, each an integer id loaded over the network, and tracks one
 * selected position whose row gets a highlight border. Tapping a row marks it selected, rebinds
 * all rows so only that one is highlighted, and reports the id to the listener.
 */
package de.belrivex.zombiewars.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;

import de.belrivex.zombiewars.R;
import de.belrivex.zombiewars.ZombieWarsApplication;

import java.util.List;

public class PortraitListAdapter extends RecyclerView.Adapter<PortraitListAdapter.ViewHolder> {

    private final List<Integer> mValues;
    private final OnSelectListener mListener;
    /**
     * Adapter position of the highlighted row; the start value -1 highlights none.
     */
    int selected = -1;

    public PortraitListAdapter(List<Integer> items, OnSelectListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.entry_portrait, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mItem = mValues.get(position);
        final Integer portrait = holder.mItem;

        // Resource 0 clears the background, which removes a highlight left on a recycled row.
        holder.mBorderView.setBackgroundResource(selected == position ? R.drawable.listviewshape : 0);
        // Portrait 7, for example, loads ENDPOINT followed by portrait/hero7.jpg through the
        // application's shared Volley image loader.
        holder.mContentView.setImageUrl(ZombieWarsApplication.ENDPOINT + "portrait/hero" +
                portrait + ".jpg", ZombieWarsApplication.getInstance().getImageLoader());

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // notifyDataSetChanged rebinds every row, so the previously selected row loses its
                // border.
                selected = position;
                notifyDataSetChanged();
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

    public class ViewHolder extends RecyclerView.ViewHolder {
        public Integer mItem;
        public final View mView;
        public NetworkImageView mContentView;
        public View mBorderView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mContentView = view.findViewById(R.id.image);
            mBorderView = view.findViewById(R.id.border);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    public interface OnSelectListener {
        void onItemSelected(Integer portrait);
    }
}
