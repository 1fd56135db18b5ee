package de.valmebex.verbrauchsrechner;

/**
 * Receives drag-to-reorder events: onItemMove for each swap during a drag, onMoveFinished when the
 * drag ends.
 */
interface ItemTouchHelperAdapter {

    /**
     * Callback for when two items are being swapped
     *
     * @param fromPosition Start position of the swap
     * @param toPosition   End position of the swap
     * @return true on success
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * Callback for when swap has ended.
     *
     * @param fromPosition Start position of the swap
     * @param toPosition   End position of the swap
     */
    void onMoveFinished(int fromPosition, int toPosition);
}
