package de.valmebex.verbrauchsrechner;

/**
 * Lets a view holder change its look while it is being dragged.
 */
interface ItemTouchHelperViewHolder {

    /**
     * Sets visual properties when the ItemView has been selected for swapping.
     */
    void onItemSelected();

    /**
     * Sets visual properties of the normal state of the ItemView.
     */
    void onItemClear();
}
