package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A UUID that identifies this device. It is made once, from the Android id where there is one,
 * and kept in the app's shared preferences.
 */
public class DeviceUuidProvider {
    private static final String PREFS_FILE = "device_id.xml";
    private static final String PREFS_DEVICE_ID = "device_id";

    private final UUID uuid;

    public DeviceUuidProvider(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
        String id = prefs.getString(PREFS_DEVICE_ID, null);
        if (id == null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            id = (androidId != null ? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)) : UUID.randomUUID()).toString();
            prefs.edit().putString(PREFS_DEVICE_ID, id).apply();
        }
        uuid = UUID.fromString(id);
    }

    public UUID getUuid() {
        return uuid;
    }
}
