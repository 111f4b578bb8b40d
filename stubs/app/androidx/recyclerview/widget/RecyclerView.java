/*
 * Stand-in for androidx.recyclerview.widget.RecyclerView (an AAR whose classes need generated R
 * classes of further AARs). It lays out one row per item, made and bound by the adapter, in the
 * layout manager's orientation; it recycles nothing.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class RecyclerView extends LinearLayout {
	private Adapter<?> adapter;

	public RecyclerView(Context context) {
		super(context);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLayoutManager(LayoutManager layout) {
		setOrientation(layout instanceof LinearLayoutManager
				&& ((LinearLayoutManager) layout).orientation == LinearLayoutManager.HORIZONTAL ? HORIZONTAL : VERTICAL);
	}

	public void setAdapter(Adapter<?> adapter) {
		this.adapter = adapter;
		// A null adapter throws here, unlike the library's RecyclerView, which accepts null and
		// clears its rows.
		adapter.recyclerView = this;
		populate();
	}

	public Adapter<?> getAdapter() {
		return adapter;
	}

	void populate() {
		removeAllViews();
		for (int i = 0; i < adapter.getItemCount(); i++)
			addView(adapter.createAndBind(this, i));
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		private RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public int getItemViewType(int position) {
			return 0;
		}

		public final void notifyDataSetChanged() {
			if (recyclerView != null)
				recyclerView.populate();
		}

		View createAndBind(ViewGroup parent, int position) {
			VH holder = onCreateViewHolder(parent, getItemViewType(position));
			onBindViewHolder(holder, position);
			return holder.itemView;
		}
	}

	public abstract static class ViewHolder {
		public final View itemView;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
	}

	public abstract static class LayoutManager {
	}
}
