/* Stand-in for org.videolan.libvlc.util.VLCVideoLayout: the view that holds the picture's surface. */
package org.videolan.libvlc.util;

import android.content.Context;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
        addView(new SurfaceView(context));
    }
}
