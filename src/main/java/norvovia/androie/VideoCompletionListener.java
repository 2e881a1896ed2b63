/*
 * When playback ends, releases the player through GameRenderer.releaseVideo and logs
 * GameRenderer.pendingVideo.
 */
package norvovia.androie;

import android.media.MediaPlayer;
import android.util.Log;

class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    @Override
    public void onCompletion(MediaPlayer mp) {
        GameRenderer.releaseVideo();
        Log.v("Norvovia", "VIDEO ENDED:" + GameRenderer.pendingVideo);
    }
}
