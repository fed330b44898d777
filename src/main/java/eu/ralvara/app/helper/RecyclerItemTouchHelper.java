/*
 * Adapts ItemTouchHelper swipe callbacks to a listener that also gets the row's adapter position.
 * The allowed drag and swipe directions come from the constructor.
 */
package eu.ralvara.app.helper;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports a swiped row of the messages list to its listener; rows are not dragged.
 */
public class RecyclerItemTouchHelper extends ItemTouchHelper.SimpleCallback {

    public interface RecyclerCommunicationItemTouchHelperListener {
        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }

    private final RecyclerCommunicationItemTouchHelperListener mListener;

    public RecyclerItemTouchHelper(int dragDirs, int swipeDirs, RecyclerCommunicationItemTouchHelperListener listener) {
        super(dragDirs, swipeDirs);
        mListener = listener;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false refuses every move, so rows never reorder even when drag directions are
        // given.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The row stays swiped out until the listener removes or rebinds it through the adapter.
        mListener.onSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }
}
