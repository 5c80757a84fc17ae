// Stand-in for the WebRTC engine's org.webrtc.MediaConstraints (native library, not loadable on a
// desktop JVM): the members the SDK calls.
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

/** Mandatory key/value constraints, such as OfferToReceiveVideo=true. */
public class MediaConstraints {

    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public final List<KeyValuePair> mandatory = new LinkedList<KeyValuePair>();

    /** True when a mandatory constraint of this key has the value "true". */
    boolean isTrue(String key) {
        for (KeyValuePair pair : mandatory) {
            if (pair.getKey().equals(key) && "true".equals(pair.getValue())) {
                return true;
            }
        }
        return false;
    }
}
