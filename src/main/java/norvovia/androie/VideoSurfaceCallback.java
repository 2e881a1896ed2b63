/*
 * Connects the video surface to GameRenderer.videoPlayer, so preparation begins only once the
 * surface exists and runs asynchronously. Size changes and surface destruction are only logged.
 */
package norvovia.androie;

import android.util.Log;
import android.view.SurfaceHolder;

class VideoSurfaceCallback implements SurfaceHolder.Callback {
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,
                               int width, int height) {
        Log.v("Norvovia", "VIDEO SURFACE CHANGED:" + format + " " + width + " " + height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Attach the surface and prepare the video asynchronously
        Log.v("Norvovia", "VIDEO SURFACE CREATED:" + holder.getSurfaceFrame().toShortString());
        // The display has to be set before prepareAsync so the prepared video renders onto this
        // surface.
        GameRenderer.videoPlayer.setDisplay(holder);
        GameRenderer.videoPlayer.prepareAsync();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v("Norvovia", "SURFACE DESTROYED");
    }
}
