/*
 * Keeps meter names and colours in two parallel lists, binds them to rows and serves as the
 * adapter side of an ItemTouchHelper drag. A touch down on a row's handle hands that row's holder
 * to OnDragStartListener. Each drag step then swaps both lists in onItemMove, and onMoveFinished
 * stores only the net move through reorderMeter. ViewHolder dims a row while it is dragged.
 */
package de.valmebex.verbrauchsrechner;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The meter list in sort mode: one row per meter with its name on its colour and a drag handle.
 * Touching the handle starts the drag; the order is stored once the drag ends.
 */
class MyReorderAdapter extends RecyclerView.Adapter<MyReorderAdapter.ViewHolder> implements ItemTouchHelperAdapter {

    /**
     * Called on a touch down on a row's handle, with that row's holder.
     */
    interface OnDragStartListener {
        void onDragStarted(RecyclerView.ViewHolder viewHolder);
    }

    private final Context mContext;
    private final ArrayList<String> mNames;
    /**
     * Boxed into a list so that Collections.swap keeps the colours index-aligned with mNames.
     */
    private final ArrayList<Integer> mColors = new ArrayList<>();
    private final OnDragStartListener mDragStartListener;

    MyReorderAdapter(Context context, String[] names, int[] colors, OnDragStartListener dragStartListener) {
        mContext = context;
        // Copied into an ArrayList so that swaps do not write through to the caller's array. The
        // names and colours arrays must have the same length, because onBindViewHolder reads a
        // colour for each name.
        mNames = new ArrayList<>(Arrays.asList(names));
        for (int color : colors) {
            mColors.add(color);
        }
        mDragStartListener = dragStartListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.element_reorder, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        int color = mColors.get(position);
        holder.itemView.setBackgroundColor(color);
        holder.textViewName.setText(mNames.get(position));
        // Black or white, whichever contrasts more with the meter colour, as in MeterAdapter.
        int textColor = ColorUtils.calculateContrast(color, Color.BLACK) < ColorUtils.calculateContrast(color, Color.WHITE)
                ? Color.WHITE : Color.BLACK;
        holder.textViewName.setTextColor(textColor);
        holder.imageViewHandle.setColorFilter(textColor);
        // Set on every bind, which replaces a recycled view's listener so that it points at the
        // current holder.
        holder.imageViewHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mDragStartListener.onDragStarted(holder);
                }
                // Returns false, so the touch event is not consumed.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mNames.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // ItemTouchHelper reports each step of a drag between neighbours.
        Collections.swap(mNames, fromPosition, toPosition);
        Collections.swap(mColors, fromPosition, toPosition);
        // Tells the RecyclerView the row moved, so it can animate the step without rebinding every
        // row.
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onMoveFinished(int fromPosition, int toPosition) {
        // Positions are the drag's first and last. A drag from 0 to 2 and back to 0 writes
        // nothing.
        if (fromPosition != toPosition) {
            MyDBHandler.getInstance(mContext).reorderMeter(fromPosition, toPosition);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        final TextView textViewName;
        final ImageView imageViewHandle;

        ViewHolder(View itemView) {
            super(itemView);
            textViewName = itemView.findViewById(R.id.textview_reorder_name);
            imageViewHandle = itemView.findViewById(R.id.imageview_reorder_handle);
        }

        @Override
        public void onItemSelected() {
            // Restored to full opacity by onItemClear when the drag ends.
            itemView.setAlpha(0.6f);
        }

        @Override
        public void onItemClear() {
            itemView.setAlpha(1f);
        }
    }
}
