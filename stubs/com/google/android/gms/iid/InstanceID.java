/*
 * Stand-in for Google Play services' InstanceID, which no package registry serves here. Push
 * registration is a host service that is not rebuilt: this hands back a token of this install,
 * made once and kept in the app's preferences, and never reaches Google.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final Context m_context;

    private InstanceID(Context context) {
        m_context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        SharedPreferences prefs = m_context.getSharedPreferences("stub.instance_id", Context.MODE_PRIVATE);
        String key = authorizedEntity + "/" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, token).apply();
        }
        return token;
    }
}
