// Stand-in for the WebRTC engine's org.webrtc.StatsReport (native library, not loadable on a
// desktop JVM): the members the SDK calls.
package org.webrtc;

/** One statistics report: an id, a type, a time and its values as text. */
public class StatsReport {

    public final String id;
    public final String type;
    public final double timestamp;
    public final String values;

    public StatsReport(String id, String type, double timestamp, String values) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        this.values = values;
    }

    @Override
    public String toString() {
        return "id: " + id + ", type: " + type + ", timestamp: " + timestamp + ", values: " + values;
    }
}
