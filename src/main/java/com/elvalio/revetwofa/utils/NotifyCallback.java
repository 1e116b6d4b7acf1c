package com.elvalio.revetwofa.utils;

/**
 * Answer of Utils.notifyDialog: 0 for the submit button, 1 for the cancel button.
 */

public interface NotifyCallback {

    void onNotify(int caller);
}
