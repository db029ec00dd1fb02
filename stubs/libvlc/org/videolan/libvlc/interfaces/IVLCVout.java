/* Stand-in for org.videolan.libvlc.interfaces.IVLCVout: only the members the app calls. */
package org.videolan.libvlc.interfaces;

import android.view.Surface;
import android.view.SurfaceHolder;

public interface IVLCVout {
    void setVideoSurface(Surface surface, SurfaceHolder holder);

    void attachViews();

    void detachViews();

    void setWindowSize(int width, int height);
}
