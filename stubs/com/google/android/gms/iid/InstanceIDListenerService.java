/*
 * Stand-in for Google Play services' InstanceIDListenerService, which no package registry serves
 * here: a plain service whose onTokenRefresh() a subclass overrides. Nothing outside calls it,
 * since no push service is reached.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
