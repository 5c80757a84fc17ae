// Stand-in for the WebRTC engine's org.webrtc.MediaStream (native library, not loadable on a
// desktop JVM): the members the SDK calls.
package org.webrtc;

import java.util.LinkedList;

/** A labelled set of audio and video tracks. */
public class MediaStream {

    public final LinkedList<AudioTrack> audioTracks = new LinkedList<AudioTrack>();
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<VideoTrack>();
    final String label;

    public MediaStream(String label) {
        this.label = label;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    @Override
    public String toString() {
        return "[" + label + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
    }
}
