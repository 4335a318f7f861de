package mineren.doggy.onscreen.activity_dog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The settings screen of the app, opened from the launcher and from the overlay's notification.
 */
public class ActivitySettings_Dog extends Activity {

    /**
     * Static factory method for creating a new intent of the settings screen.
     *
     * @param context Context to create the intent with
     * @return a new intent of the settings screen
     */
    public static Intent createIntent(final Context context) {
        return new Intent(context, ActivitySettings_Dog.class);
    }
}
