package eu.ralvara.app.helper;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Space between the rows of a vertical list: every row but the first gets the spacing above it.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpacing;

    public SpacingItemDecoration(int spacing) {
        mSpacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.top = mSpacing;
        }
    }
}
