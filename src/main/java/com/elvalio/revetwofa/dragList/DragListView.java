/*
 * Wraps a full-size RecyclerView in a FrameLayout and attaches an ItemTouchHelper whose callback
 * allows dragging but no swiping. Drags begin only through startDrag, which
 * DragItemAdapter.ViewHolder calls from its grab view, because long-press dragging is turned off.
 * Each onMove reorders the adapter's list. onSelectedChanged records where the drag began, and
 * clearView reports the start and final positions, then resets the start. setAdapter must be
 * called before any drag, because onMove uses mAdapter.
 */
package com.elvalio.revetwofa.dragList;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A RecyclerView whose rows can be dragged to a new place (ItemTouchHelper). The adapter's list
 * is reordered while the row moves; the listener hears where the drag started and, at the drop,
 * where the row came from and where it ended.
 */
public class DragListView extends FrameLayout {

    public interface DragListListener {
        void onItemDragStarted(int position);

        void onItemDragEnded(int fromPosition, int toPosition);
    }

    private RecyclerView mRecyclerView;
    private ItemTouchHelper mItemTouchHelper;
    private DragItemAdapter mAdapter;
    private DragListListener mDragListListener;
    private boolean mCanDragHorizontally = true;
    /**
     * The adapter position where the current drag began, or NO_POSITION between drags. clearView
     * reports an end only when this is set.
     */
    private int mDragStartPosition = RecyclerView.NO_POSITION;

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        mRecyclerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mRecyclerView);
        // The helper must be attached to this RecyclerView, otherwise startDrag and DragCallback
        // have no list to act on.
        mItemTouchHelper = new ItemTouchHelper(new DragCallback());
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void setDragListListener(DragListListener listener) {
        mDragListListener = listener;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layout) {
        mRecyclerView.setLayoutManager(layout);
    }

    /**
     * The same adapter is given to the RecyclerView and kept in mAdapter, which onMove uses to
     * reorder the list.
     */
    public void setAdapter(DragItemAdapter adapter, boolean hasFixedItemSize) {
        mAdapter = adapter;
        mRecyclerView.setHasFixedSize(hasFixedItemSize);
        mRecyclerView.setAdapter(adapter);
    }

    public void setCanDragHorizontally(boolean canDragHorizontally) {
        mCanDragHorizontally = canDragHorizontally;
    }

    /** SwipeRefreshLayout asks its child this before it starts a refresh on a pull down. */
    @Override
    public boolean canScrollVertically(int direction) {
        return mRecyclerView.canScrollVertically(direction);
    }

    void startDrag(RecyclerView.ViewHolder holder) {
        mItemTouchHelper.startDrag(holder);
    }

    private class DragCallback extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Vertical dragging is always allowed, and the horizontal directions are added only
            // when mCanDragHorizontally is set. The swipe flags are 0, so no swipe can begin.
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            if (mCanDragHorizontally) {
                dragFlags |= ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            }
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Rows start their own drags from the grab view.
            return false;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Moves the item between the two adapter positions one swap at a time. From 1 to 4, it
            // swaps 1 and 2, then 2 and 3, then 3 and 4, so the item ends at 4 and the three items
            // after it each shift up one place. Returning true tells the helper that the move was
            // applied.
            mAdapter.changeItemPosition(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                // Captured when the drag begins, before any onMove has changed the positions.
                mDragStartPosition = viewHolder.getAdapterPosition();
                if (mDragListListener != null) {
                    mDragListListener.onItemDragStarted(mDragStartPosition);
                }
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // The end position is read after all the moves, so a drag from 2 to 5 reports (2, 5).
            // A clear that follows no recorded drag start reports nothing.
            if (mDragStartPosition != RecyclerView.NO_POSITION && mDragListListener != null) {
                mDragListListener.onItemDragEnded(mDragStartPosition, viewHolder.getAdapterPosition());
            }
            // Reset on every clear, so the next clear reports nothing unless a new drag has
            // started.
            mDragStartPosition = RecyclerView.NO_POSITION;
        }
    }
}
