/*
 * Starts playback once the asynchronous prepare begun in VideoSurfaceCallback completes, then logs
 * GameRenderer.pendingVideo.
 */
package norvovia.androie;

import android.media.MediaPlayer;
import android.util.Log;

class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Video ready, play video
        mp.start();
        Log.v("Norvovia", "VIDEO STARTED:" + GameRenderer.pendingVideo);
    }
}
