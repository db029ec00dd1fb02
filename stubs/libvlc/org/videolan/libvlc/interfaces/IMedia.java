/* Stand-in for org.videolan.libvlc.interfaces.IMedia: only the members the app calls. */
package org.videolan.libvlc.interfaces;

public interface IMedia {
    int getTrackCount();

    Track getTrack(int index);

    long getDuration();

    void release();

    abstract class Track {
        public int type;
        public int id;
        public int fourcc;
        public String language;
        /** Name of the track, as the stand-in's player lists it. */
        public String description;
    }

    class AudioTrack extends Track {
    }

    class VideoTrack extends Track {
        public int width;
        public int height;
    }

    class SubtitleTrack extends Track {
    }
}
