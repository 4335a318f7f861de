/*
 * Keeps a full-screen flag in the app's default shared preferences; every write through the
 * private helpers also stores the current time in milliseconds.
 */
package mineren.doggy.onscreen.util_dog;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefUtil {
    public static final String PREF_FULLSCREEN = "pref_fullscreen";
    private static final String PREF_TIME_STAMP = "pref_time_stamp";

    public static boolean isFullScreen(Context context) {
        // Defaults to true when the key was never stored.
        return getSharedPrefs(context).getBoolean(PrefUtil.PREF_FULLSCREEN, true);
    }

    public static void setFullScreen(Context context, boolean fullScreen) {
        apply(getSharedPrefs(context).edit().putBoolean(PrefUtil.PREF_FULLSCREEN, fullScreen));
    }

    private static SharedPreferences getSharedPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // apply or commit operation on editor will also save timestamp
    private static void apply(SharedPreferences.Editor editor) {
        // Added to the same editor, so the timestamp is saved in the same batch as the caller's
        // change.
        editor.putLong(PrefUtil.PREF_TIME_STAMP, getCurrentTime());
        editor.apply();
    }

    private static void commit(SharedPreferences.Editor editor) {
        editor.putLong(PrefUtil.PREF_TIME_STAMP, getCurrentTime());
        // Unlike apply, commit writes to disk synchronously.
        editor.commit();
    }

    private static long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
