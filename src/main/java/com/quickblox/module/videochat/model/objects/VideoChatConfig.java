/*
 * Mutable, Parcelable description of one call: session id, opponent, caller role, call type,
 * stream and connection flags and string extras. It is built either empty with defaults or from a
 * received call code, and compared against incoming session ids. writeToParcel and the private
 * Parcel constructor must write and read the same fields in the same order.
 */
package com.quickblox.module.videochat.model.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quickblox.module.videochat.model.utils.Debugger;

import java.util.HashMap;

public class VideoChatConfig implements Parcelable {

    private String sessionId;

    /**
     * @param sessionId
     * id of session to connect
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    private boolean isCaller;

    /**
     * @param isCaller
     * Set <b>true</b> if your appClient is caller
     */
    public void setCaller(boolean isCaller) {
        this.isCaller = isCaller;
    }

    private int opponentId;

    /**
     * @param opponentId
     * id of user with which will be call make
     */
    public void setOpponentId(int opponentId) {
        this.opponentId = opponentId;
    }


    /**
     * Stays null until first written or read; addExtraParam and getExtraParams create it on
     * demand.
     */
    private HashMap<String, String> extraParams;

    /**
     * @param extraParams
     * use for extra parameters
     */
    public void setExtraParams(HashMap<String, String> extraParams) {
        this.extraParams = extraParams;
    }

    /**
     * @param value
     * @param key
     * add extra parameter from key-value
     */
    public void addExtraParam(String key, String value) {
        // Lazily creates the map, so a key can be added even when no map was ever set; an existing
        // key is overwritten.
        if (extraParams == null) {
            extraParams = new HashMap<String, String>();
        }
        extraParams.put(key, value);
    }

    private CallType callType;

    /**
     * Type of call
     */
    public CallType getCallType() {
        return callType;
    }

    public boolean isSendVideo() {
        // True for VIDEO_AUDIO and VIDEO; AUDIO and a null type give false.
        return callType == CallType.VIDEO_AUDIO || callType == CallType.VIDEO;
    }

    public void setCallType(CallType callType) {
        // A null argument falls back to VIDEO_AUDIO, so this setter never leaves callType null,
        // which writeToParcel relies on.
        if (callType == null) {
            callType = CallType.VIDEO_AUDIO;
        }
        this.callType = callType;
    }

    private boolean isSuspendStream;

    public boolean isSuspendStream() {
        return isSuspendStream;
    }

    public void setSuspendStream(boolean isSuspendStream) {
        this.isSuspendStream = isSuspendStream;
    }


    private boolean isConnected;

    /**
     * @param isConnected
     *            Set <b>true</b> if your appClient has connected to other client
     */
    public void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public HashMap<String, String> getExtraParams() {
        // Never returns null, and hands back the live map, so caller edits change this config.
        if (extraParams == null) {
            extraParams = new HashMap<String, String>();
        }
        return extraParams;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isCaller() {
        return isCaller;
    }

    public int getOpponentId() {
        return opponentId;
    }

    /**
     * callTypeCode must be non-null or equals throws. Unlike the no-argument constructor, this
     * leaves isSuspendStream and isConnected false.
     */
    public VideoChatConfig(String sessionId, int opponentId, boolean isCaller, String callTypeCode, HashMap<String, String> extraParams) {
        this.sessionId = sessionId;
        this.opponentId = opponentId;
        this.isCaller = isCaller;
        this.extraParams = extraParams;
        // Any code other than "1" or "3", for example "2" or "", falls through to AUDIO.
        if (callTypeCode.equals("1")) {
            callType = CallType.VIDEO_AUDIO;
            Log.d("QBVideoChat", "VIDEO_AUDIO");
        } else if (callTypeCode.equals("3")) {
            // The call message carries ordinal() + 1, so "3" is VIDEO.
            callType = CallType.VIDEO;
        } else {
            callType = CallType.AUDIO;
            Log.d("QBVideoChat", "AUDIO");
        }
    }

    /**
     * Defaults suit a freshly started outgoing call: stream suspended, video with audio.
     */
    public VideoChatConfig() {
        isSuspendStream = true;
        callType = CallType.VIDEO_AUDIO;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(opponentId);
        // The call type travels as its string form, which the Parcel constructor turns back with
        // valueOf, so the two must stay in step.
        out.writeStringArray(new String[] { sessionId, callType.toString() });
        // Three flags in a fixed order; the reader allocates exactly three slots and assigns them
        // positionally.
        out.writeBooleanArray(new boolean[] { isCaller, isSuspendStream, isConnected });
        out.writeMap(extraParams);
    }

    public static final Creator<VideoChatConfig> CREATOR = new Creator<VideoChatConfig>() {
        public VideoChatConfig createFromParcel(Parcel input) {
            return new VideoChatConfig(input);
        }

        public VideoChatConfig[] newArray(int size) {
            return new VideoChatConfig[size];
        }
    };

    /**
     * Reads fields back in the exact order writeToParcel wrote them: int, two strings, three
     * booleans, then the map.
     */
    private VideoChatConfig(Parcel in) {
        String[] stringData = new String[2];
        opponentId = in.readInt();
        in.readStringArray(stringData);
        sessionId = stringData[0];
        // Throws IllegalArgumentException if the string is not a CallType constant name.
        callType = CallType.valueOf(stringData[1]);
        boolean[] booleanData = new boolean[3];
        in.readBooleanArray(booleanData);
        isCaller = booleanData[0];
        isSuspendStream = booleanData[1];
        isConnected = booleanData[2];
        // A null class loader means the framework default, enough for String keys and values.
        extraParams = in.readHashMap(null);
    }

    @Override
    public String toString() {
        return "VideoChatConfig[sessionId=" + sessionId + "callType=" + callType + "opponentId=" + opponentId + "isCaller=" + isCaller;
    }

    /**
     * sessionId must be set first; a config from the no-argument constructor without setSessionId
     * throws here.
     */
    public boolean isSessionEquels(String receivedSessionId) {
        Debugger.logConnection("currentSessionId=" + sessionId + " and receivedSessionId=" + receivedSessionId);
        return sessionId.equals(receivedSessionId);
    }
}
