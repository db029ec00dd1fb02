/*
 * Stand-in for org.videolan.libvlc.LibVLC (libVLC's native renderer cannot load on a desktop JVM).
 * Only the members the app calls.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    final Context context;
    final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = options;
    }

    public void release() {
    }
}
