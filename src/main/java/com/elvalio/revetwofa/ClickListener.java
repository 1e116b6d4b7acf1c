/*
 * Callback for a long press on a view at an item position, returning a boolean.
 */
package com.elvalio.revetwofa;

import android.view.View;

public interface ClickListener {
    boolean onItemLongClicked(View view, int position);
}
