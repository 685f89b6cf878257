// Stand-in for the Getui push SDK's PushManager. No push service is reached: initialize() makes a client
// id once, and a message reaches the app only when a test or the start calls sendMessage(), which
// broadcasts it to the app's own receiver as the push service would.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PushManager {

    private static final String ACTION_MESSAGE = "com.igexin.sdk.action.MESSAGE";

    private static final PushManager INSTANCE = new PushManager();

    private volatile String clientId;

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /**
     * Only makes an id; the SDK's initialize() starts the push service, whose client id arrives
     * later, leaving getClientid() null until then.
     */
    public synchronized void initialize(Context context) {
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
        }
    }

    /** The client id made by initialize(), or null before it. */
    public String getClientid(Context context) {
        return clientId;
    }

    /** Test/start hook: delivers a pushed payload (JSON) to the app's receiver. */
    public void sendMessage(Context context, String payload) {
        Intent intent = new Intent(ACTION_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra("payload", payload.getBytes(StandardCharsets.UTF_8));
        context.sendBroadcast(intent);
    }
}
