package com.raldefen.api;

/**
 * Connection states of the older API: 0 disconnected, 1 error (the code from getErrorCode; a 0
 * follows), 2 connecting, 3 connected and initializing, 4 ready.
 */
public interface RaldeFenStateListener {

    void onStateChanged(int state);
}
