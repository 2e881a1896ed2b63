/*
 * Asks the user, from the shared GameRenderer activity, to make the device Bluetooth-discoverable.
 * Request code -1 means no result is delivered to onActivityResult.
 */
package norvovia.androie;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

class DiscoverableRunnable implements Runnable {
    final GameRenderer game;

    DiscoverableRunnable(GameRenderer game) {
        this.game = game;
    }

    @Override
    public void run() {
        Intent discoverableIntent = new
                Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        GameRenderer.activity.startActivityForResult(discoverableIntent, -1);
    }
}
