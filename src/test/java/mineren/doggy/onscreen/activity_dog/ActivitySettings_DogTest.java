/*
 * Checks the settings screen against the "prefs_doggy" preferences and PrefUtil's fullscreen flag,
 * its toggle button against AppEnvironment's running flag, and the overlay notification's content
 * intent. Each test opens a fresh activity with setup(), which runs onCreate through onResume, so
 * the activity is subscribed to EventBus while the test posts events. Nothing runs a service for
 * real; the tests read the start and stop intents that Robolectric records.
 */
package mineren.doggy.onscreen.activity_dog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;

import mineren.doggy.onscreen.R;
import mineren.doggy.onscreen.app_dog.AppEnvironment;
import mineren.doggy.onscreen.service_dog.DesignOverlayService;
import mineren.doggy.onscreen.util_dog.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettings_DogTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("prefs_doggy", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        // The enum singleton outlives each test, so it is reset here to make open() show the Start
        // label; the event this posts reaches no activity, since none is open yet.
        AppEnvironment.INSTANCE.setOverlayServiceRunning(false);
    }

    private ActivitySettings_Dog open() {
        return Robolectric.buildActivity(ActivitySettings_Dog.class).setup().get();
    }

    @Test
    public void showsSavedSettings() {
        // commit writes at once, so onCreate reads these values; they differ from the defaults 80,
        // 0 and 0, so a read that fell back to the defaults would fail.
        prefs.edit().putInt("prank_speed", 150).putInt("prank_walking", 1).putInt("prank_funny", 3).commit();
        // The fullscreen flag lives in the default shared preferences, as the check after the
        // click reads it, not in "prefs_doggy".
        PrefUtil.setFullScreen(app, false);
        ActivitySettings_Dog activity = open();
        assertEquals(150, ((SeekBar) activity.findViewById(R.id.seek_speed)).getProgress());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner_walking)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) activity.findViewById(R.id.spinner_funny)).getSelectedItemPosition());
        assertFalse(((CheckBox) activity.findViewById(R.id.check_fullscreen)).isChecked());
    }

    @Test
    public void buttonSavesSettingsAndStartsService() {
        ActivitySettings_Dog activity = open();
        ((SeekBar) activity.findViewById(R.id.seek_speed)).setProgress(40);
        ((Spinner) activity.findViewById(R.id.spinner_walking)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.spinner_funny)).setSelection(2);
        ((CheckBox) activity.findViewById(R.id.check_fullscreen)).setChecked(false);
        // With the running flag false, the click takes the saveSettings-then-startService branch;
        // apply updates the in-memory values at once, so the reads just below already see them.
        activity.findViewById(R.id.btn_toggle).performClick();

        assertEquals(40, prefs.getInt("prank_speed", 0));
        assertEquals(1, prefs.getInt("prank_walking", 0));
        assertEquals(2, prefs.getInt("prank_funny", 0));
        // The fallback is true, so the check fails if the false value was never written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(PrefUtil.PREF_FULLSCREEN, true));
        assertEquals(DesignOverlayService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void buttonFollowsRunningStateAndStopsService() {
        Button button = open().findViewById(R.id.btn_toggle);
        assertEquals(app.getString(R.string.button_start), button.getText().toString());
        // The test runs on the main thread, so EventBus hands the event straight to the activity's
        // MAIN subscriber and the label has changed before the next assert.
        AppEnvironment.INSTANCE.setOverlayServiceRunning(true);
        assertEquals(app.getString(R.string.button_stop), button.getText().toString());

        // The flag is now true, so the click takes the stopService branch; stopping does not reset
        // the flag, which the test then does itself.
        button.performClick();
        assertEquals(DesignOverlayService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        AppEnvironment.INSTANCE.setOverlayServiceRunning(false);
        assertEquals(app.getString(R.string.button_start), button.getText().toString());
    }

    @Test
    public void notificationOpensSettings() throws Exception {
        // Pausing stops the overlay's animations from running frames while the service is up.
        ShadowChoreographer.setPaused(true);
        ServiceController<DesignOverlayService> service = Robolectric.buildService(DesignOverlayService.class).create();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // create() alone posts the notification; sending its content PendingIntent is recorded as
        // a started activity, which the last assert reads.
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
        service.destroy();
        assertEquals(ActivitySettings_Dog.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
