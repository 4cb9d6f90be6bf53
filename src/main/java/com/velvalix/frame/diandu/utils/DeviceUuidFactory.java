package com.velvalix.frame.diandu.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * The device's unique id: a UUID made from ANDROID_ID (random when there is none, or it is the known shared
 * value of some old devices), kept in preferences so it stays the same for this install.
 */
public class DeviceUuidFactory {

    private static final String PREFS_FILE = "device_id.xml";
    private static final String PREFS_DEVICE_ID = "device_id";
    private static UUID uuid;

    public DeviceUuidFactory(Context context) {
        // The static uuid is computed once per process; later instances reuse it without reading
        // preferences.
        if (uuid == null) {
            synchronized (DeviceUuidFactory.class) {
                if (uuid == null) {
                    SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                    String id = prefs.getString(PREFS_DEVICE_ID, null);
                    if (id != null) {
                        // A stored id always wins, so the UUID stays the same even if ANDROID_ID
                        // later changes.
                        uuid = UUID.fromString(id);
                    } else {
                        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        if (!TextUtils.isEmpty(androidId) && !"9774d56d682e549c".equals(androidId)) {
                            // nameUUIDFromBytes gives an MD5-based UUID, so the same ANDROID_ID
                            // always maps to the same UUID.
                            uuid = UUID.nameUUIDFromBytes(androidId.getBytes(Charset.forName("UTF-8")));
                        } else {
                            uuid = UUID.randomUUID();
                        }
                        // apply writes in the background; the static uuid already holds the value,
                        // so this process does not wait for the write.
                        prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).apply();
                    }
                }
            }
        }
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}
