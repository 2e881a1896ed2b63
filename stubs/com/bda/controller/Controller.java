// Stand-in for the gamepad SDK's Controller (no device here): a pad that whoever holds the device
// (here the start harness) connects and presses through the static fields. Connection state is 1
// while connected, a held key reads 0 (down) and an unheld one 1 (up).
package com.bda.controller;

import android.content.Context;

public class Controller {
    /** Whether a pad is connected, and the Android key codes held on it. */
    public static boolean connected;
    public static final boolean[] held = new boolean[256];

    public static Controller getInstance(Context context) {
        return new Controller();
    }

    public boolean init() {
        return true;
    }

    public void allowNewConnections() {
    }

    public void disallowNewConnections() {
    }

    public int getState(int state) {
        return state == 1 && connected ? 1 : 0;
    }

    public int getKeyCode(int keyCode) {
        return keyCode >= 0 && keyCode < held.length && held[keyCode] ? 0 : 1;
    }

    public float getAxisValue(int axis) {
        return 0;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void exit() {
    }
}
