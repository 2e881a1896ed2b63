// Stand-in for the gamepad SDK's Controller (no device here): the service never starts, so no
// pad is ever connected and every key reads as up.
package com.bda.controller;

import android.content.Context;

public class Controller {
    public static Controller getInstance(Context context) {
        return new Controller();
    }

    public boolean init() {
        return false;
    }

    public void allowNewConnections() {
    }

    public void disallowNewConnections() {
    }

    public int getState(int state) {
        return 0;
    }

    public int getKeyCode(int keyCode) {
        return 1;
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
