/*
 * Adapts ItemTouchHelper callbacks to ItemTouchHelperAdapter and to view holders that implement
 * ItemTouchHelperViewHolder, as the casts require. A drag's start position is recorded when it is
 * selected, and the latest target is updated on each move. Both are reported once when the view is
 * cleared. The start is then reset to -1, so a clear with no drag reports nothing.
 */
package de.valmebex.verbrauchsrechner;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical drags only, started from the row's handle, no swipe. Each step goes to onItemMove; when
 * the drag ends, onMoveFinished gets the drag's first and last position.
 */
class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter mAdapter;
    /**
     * -1 means that no drag is in progress.
     */
    private int mFromPosition = -1;
    private int mToPosition = -1;

    SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // With long press off, a drag begins only when startDrag is called on the helper.
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // A swipe flag of 0 means onSwiped is never reached.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
        // Kept so that clearView can report the final target, since onMove runs once per step.
        mToPosition = target.getBindingAdapterPosition();
        return mAdapter.onItemMove(source.getBindingAdapterPosition(), mToPosition);
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            mFromPosition = viewHolder.getBindingAdapterPosition();
            // A drag that never moves reports equal positions, which the adapter ignores.
            mToPosition = mFromPosition;
            ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
        }
        // The helper also calls this with a null holder and the idle state when a drag ends, so
        // the cast stays inside the drag check.
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
        if (mFromPosition != -1) {
            mAdapter.onMoveFinished(mFromPosition, mToPosition);
            mFromPosition = -1;
        }
    }
}
