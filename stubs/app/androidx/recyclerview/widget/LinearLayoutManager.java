/*
 * Stand-in for androidx.recyclerview.widget.LinearLayoutManager: it only names the orientation
 * that the RecyclerView stand-in lays its rows out in.
 */
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;
	final int orientation;

	public LinearLayoutManager(Context context) {
		this(context, VERTICAL, false);
	}

	public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
		// The reverseLayout argument is ignored here, unlike the library, which then lays rows out
		// from the end.
		this.orientation = orientation;
	}
}
