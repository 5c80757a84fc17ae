/*
 * Reads the whole asset into memory, parses it as UTF-8 JSON and turns each URL of each entry into
 * one IceServer carrying that entry's username and password. Failures to open or read the asset
 * propagate as IOException, and JSON errors are rethrown as IOException naming the file.
 */
package com.quickblox.module.videochat_webrtc.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * Reads the ICE servers of a peer connection from an asset of the app, in the usual
 * peer-connection configuration form:
 * {"iceServers": [{"urls": "stun:host:3478"}, {"urls": ["turn:host:3478"], "username": "u", "credential": "p"}]}
 * ("url" and "password" are read as well).
 */
public class IceServersUtility {

    public static List<PeerConnection.IceServer> readIceFromAsset(String fileName, Context context) throws IOException {
        InputStream in = context.getAssets().open(fileName);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            for (int read; (read = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, read);
            }
        } finally {
            // Closed in finally, so a failed read still releases the asset stream.
            in.close();
        }
        List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();
        try {
            JSONArray servers = new JSONObject(text.toString("UTF-8")).getJSONArray("iceServers");
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);
                String username = server.optString("username", "");
                // "credential" wins over "password"; both default to empty.
                String password = server.optString("credential", server.optString("password", ""));
                // "urls" is preferred; with neither key get throws, which ends up as the
                // IOException below.
                Object urls = server.has("urls") ? server.get("urls") : server.get("url");
                // A single URL is wrapped, so {"urls": ["a", "b"]} gives two servers and {"url":
                // "a"} one.
                JSONArray list = urls instanceof JSONArray ? (JSONArray) urls : new JSONArray().put(urls);
                for (int j = 0; j < list.length(); j++) {
                    iceServers.add(new PeerConnection.IceServer(list.getString(j), username, password));
                }
            }
        } catch (JSONException e) {
            throw new IOException("Bad ICE servers in '" + fileName + "': " + e.getMessage());
        }
        return iceServers;
    }
}
