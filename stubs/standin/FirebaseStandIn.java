// Shared state of the Firebase stand-ins (Analytics, Installations, Remote Config): the application
// context handed to the first entry point that got one, and the ids made once and kept.
package standin;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class FirebaseStandIn {
    public static final String TAG = "FirebaseStandIn";
    private static final String PREFS = "firebase_standin";

    private static volatile Context appContext;
    private static final Map<String, String> memoryIds = new HashMap<>();

    private FirebaseStandIn() {}

    /** Keeps the application context of the latest entry point that was given one. */
    public static void setContext(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    /** The kept context, or null while no Firebase entry point has been given one. */
    public static Context context() {
        return appContext;
    }

    /**
     * A random UUID made once per key and kept in SharedPreferences. Without a context yet it is
     * kept in memory and written to the preferences once a context is known.
     */
    public static synchronized String keptId(String key) {
        Context context = appContext;
        String memory = memoryIds.get(key);
        if (context == null) {
            if (memory == null) {
                memory = UUID.randomUUID().toString();
                memoryIds.put(key, memory);
            }
            return memory;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(key, null);
        if (id == null || id.isEmpty()) {
            id = memory != null ? memory : UUID.randomUUID().toString();
            prefs.edit().putString(key, id).apply();
        }
        memoryIds.put(key, id);
        return id;
    }
}
