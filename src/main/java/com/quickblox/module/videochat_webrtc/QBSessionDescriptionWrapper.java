/*
 * Carries a WebRTC SessionDescription across an Android Parcel by flattening it into a two-element
 * string array, the type's canonical form followed by the SDP text, and rebuilding it from that
 * array through the Parcel constructor that CREATOR calls.
 */
package com.quickblox.module.videochat_webrtc;

import android.os.Parcel;
import android.os.Parcelable;

import org.webrtc.SessionDescription;

public class QBSessionDescriptionWrapper implements Parcelable {
    private SessionDescription sessionDescription;

    public QBSessionDescriptionWrapper(SessionDescription sessionDescription) {
        this.sessionDescription = sessionDescription;
    }

    public SessionDescription getSessionDescription() {
        return sessionDescription;
    }

    /**
     * Reads the array with the layout writeToParcel produces: index 0 holds the type's canonical
     * form and index 1 holds the SDP text, so both methods must keep the same order.
     */
    public QBSessionDescriptionWrapper(Parcel src) {
        String[] data = src.createStringArray();
        SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(data[0]);
        String description = data[1];
        sessionDescription = new SessionDescription(type, description);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the type first and the description second, matching the indices the Parcel
        // constructor reads back.
        dest.writeStringArray(new String[] {sessionDescription.type.canonicalForm(), sessionDescription.description});

    }

    public static final Parcelable.Creator<QBSessionDescriptionWrapper> CREATOR = new Parcelable.Creator<QBSessionDescriptionWrapper>() {
        @Override
        public QBSessionDescriptionWrapper createFromParcel(Parcel source) {
            return new QBSessionDescriptionWrapper(source);
        }

        @Override
        public QBSessionDescriptionWrapper[] newArray(int size) {
            return new QBSessionDescriptionWrapper[size];
        }
    };
}
