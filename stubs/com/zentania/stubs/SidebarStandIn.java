package com.zentania.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for ZentaniaUIService's end of the agent's Messenger line (bound through
 * com.zentania.sdk.BIND_UI_SERVICE) where a drive or test needs only that line: it keeps the
 * codes of what the agent sends (1 add, 102 shown in the panel, 103 closed, 402 register ...) and
 * the agent's reply Messenger, and sends the agent what the sidebar sends: 2 (show a mini-app in
 * the panel, with the layout bundles of ZentaniaUIService.sendSidebarConfig) and 4 (close it).
 */
public final class SidebarStandIn {
    /** Codes of the messages the agent sent, oldest first. */
    public final List<Integer> received = new ArrayList<>();
    private Messenger agent;

    /** Makes every bindService of the app reach this stand-in. */
    public static SidebarStandIn bind(Application app) {
        SidebarStandIn s = new SidebarStandIn();
        Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                s.received.add(msg.what);
                if (msg.replyTo != null) s.agent = msg.replyTo;
            }
        });
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.zentania.sdk.ZentaniaUIService"), service.getBinder());
        return s;
    }

    /** Message 2: shows the mini-app in the panel for sidebar request number requestId. */
    public void open(long appId, long requestId, int headerHeight, int footerHeight) throws RemoteException {
        Bundle data = new Bundle();
        data.putLong("com.zentania.sdk.p1", appId);
        data.putBundle("com.zentania.sdk.p2", layout(headerHeight, footerHeight));
        data.putBundle("com.zentania.sdk.p3", layout(headerHeight, 0));
        data.putLong("com.zentania.sdk.p26", requestId);
        send(2, data);
    }

    /** Message 4: closes the mini-app. */
    public void close(long appId) throws RemoteException {
        Bundle data = new Bundle();
        data.putLong("com.zentania.sdk.p1", appId);
        send(4, data);
    }

    private static Bundle layout(int top, int bottom) {
        Bundle b = new Bundle();
        b.putInt("com.zentania.sdk.p19", 0);
        b.putInt("com.zentania.sdk.p20", top);
        b.putInt("com.zentania.sdk.p22", bottom);
        b.putInt("com.zentania.sdk.p24", 51);
        b.putFloat("com.zentania.sdk.p23", 0.8F);
        return b;
    }

    private void send(int what, Bundle data) throws RemoteException {
        Message m = Message.obtain(null, what);
        m.setData(data);
        agent.send(m);
    }
}
