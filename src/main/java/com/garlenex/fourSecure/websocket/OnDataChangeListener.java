/*
 * Callback with no arguments, called for each registered entry when a REPORT message arrives.
 */
package com.garlenex.fourSecure.websocket;

public interface OnDataChangeListener {
    void onDataChanged();
}
