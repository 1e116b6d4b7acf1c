/*
 * Package-private callback with one method that signals a notification change.
 */
package com.elvalio.revetwofa.home;

interface NotificationInterface {
    void NotificationChange();
}
