package com.elvalio.revetwofa.dragList;

import android.content.Context;
import android.view.View;

/**
 * The look of a row while it is dragged, for subclasses such as MainActivity's MyDragItem.
 * DragListView lifts the row itself (ItemTouchHelper), so by default nothing changes.
 */
public class DragItem {

    public DragItem(Context context, int layoutId) {
    }

    /** Copies what dragView should show from clickedView, the row being dragged. */
    public void onBindDragView(View clickedView, View dragView) {
    }
}
