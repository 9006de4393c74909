/*
 * Reads and writes strings in the app's default shared preferences.
 */
package music.player.lesaiktysamtysa.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferenceUtil {

    public static void setStringSharedData(Context context, String key, String value) {
        // apply() writes to disk in the background; a later read in the same process already sees
        // the value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static String getStringSharedData(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }
}
