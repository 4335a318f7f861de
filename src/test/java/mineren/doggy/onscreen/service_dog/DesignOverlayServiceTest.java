/*
 * Builds DesignOverlayService with Robolectric and checks what its create and destroy leave
 * behind: one overlay window, images animated from the saved preferences, an ongoing notification
 * with one action, and AppEnvironment's running flag. The test class registers itself on the
 * default EventBus, so every OverlayServiceEvent is recorded in order in events. Each test pauses
 * the Choreographer, and runFrames moves time frame by frame where animation progress or posted
 * work matters. The static getId, which maps a resource name to its id, is checked too.
 */
package mineren.doggy.onscreen.service_dog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import mineren.doggy.onscreen.R;
import mineren.doggy.onscreen.app_dog.AppEnvironment;
import mineren.doggy.onscreen.event_dog.OverlayServiceEvent;
import mineren.doggy.onscreen.util_dog.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class DesignOverlayServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so the list starts empty every time.
     */
    private final List<Boolean> events = new ArrayList<>();

    /**
     * With the default posting thread mode, delivery happens on the poster's thread during post,
     * so the list is already filled when create() or destroy() returns.
     */
    @Subscribe
    public void onEvent(OverlayServiceEvent event) {
        events.add(event.isRunning);
    }

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Without this, earlier test instances would stay registered on the shared bus and go on
        // receiving events.
        EventBus.getDefault().unregister(this);
    }

    /**
     * The argument order (walking, funny, speed) differs from the key order; commit writes at
     * once, before the service reads the preferences in create.
     */
    private void savePrefs(int walking, int funny, int speed) {
        app.getSharedPreferences("prefs_doggy", Context.MODE_PRIVATE).edit()
                .putInt("prank_walking", walking).putInt("prank_funny", funny).putInt("prank_speed", speed).commit();
    }

    /** A paused Choreographer runs one frame each time the clock moves, so move it a frame at a time. */
    private static void runFrames(long millis) {
        // This takes millis / delay steps, rounded up, so the clock can pass millis by less than
        // one frame delay.
        for (long t = 0; t < millis; t += ShadowChoreographer.getFrameDelay().toMillis()) {
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        }
    }

    private List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void showsOverlayNotificationAndRunningState() {
        // This saves walking choice 1, funny choice 2 and speed 100.
        savePrefs(1, 2, 100);
        Robolectric.buildService(DesignOverlayService.class).create();

        assertEquals(1, windows().size());
        View root = windows().get(0);
        AnimationDrawable walking = (AnimationDrawable) ((ImageView) root.findViewById(R.id.img_walking)).getDrawable();
        AnimationDrawable funny = (AnimationDrawable) ((ImageView) root.findViewById(R.id.img_funny)).getDrawable();
        // The frame counts and the 100 ms first frame expected below are what these saved choices
        // must produce.
        assertEquals(12, walking.getNumberOfFrames());
        assertEquals(100, walking.getDuration(0));
        assertTrue(walking.isRunning());
        assertEquals(52, funny.getNumberOfFrames());
        assertTrue(funny.isRunning());
        int flags = ((WindowManager.LayoutParams) root.getLayoutParams()).flags;
        // No fullscreen value is saved in this test, so this expects the flag to be on by default.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN) != 0);

        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notification_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, n.actions.length);
        assertEquals(app.getString(R.string.notification_action_dismiss), n.actions[0].title.toString());
        // An ongoing notification cannot be swiped away, so its one action is the way to end the
        // overlay from there.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        assertTrue(AppEnvironment.INSTANCE.isOverlayServiceRunning());
        // Exactly one event, true, posted by create.
        assertEquals(List.of(true), events);
    }

    @Test
    public void dismissActionStopsService() throws Exception {
        DesignOverlayService service = Robolectric.buildService(DesignOverlayService.class).create().get();
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        // Sending the dismiss action's PendingIntent can post work to the main looper, and the
        // frames that follow let it run before the stopSelf check.
        n.actions[0].actionIntent.send();
        runFrames(100);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void destroyRemovesWindowAndNotification() {
        ServiceController<DesignOverlayService> controller = Robolectric.buildService(DesignOverlayService.class).create();
        // The service is destroyed without ever being started, to check the cleanup alone.
        controller.destroy();
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertFalse(AppEnvironment.INSTANCE.isOverlayServiceRunning());
        // The order is true from create, then false from destroy.
        assertEquals(List.of(true, false), events);
    }

    @Test
    public void walkRestartsOnScreen() {
        // This saves walking choice 1, funny choice 0 and speed 190.
        savePrefs(1, 0, 190);
        Robolectric.buildService(DesignOverlayService.class).create();
        View walking = windows().get(0).findViewById(R.id.img_walking);
        int width = app.getResources().getDisplayMetrics().widthPixels;
        // The bound is the display width minus one and a half walk-frame widths, in integer math:
        // a 320 px display and a 101 px frame give 320 - 303 / 2 = 320 - 151 = 169.
        int max = width - app.getDrawable(R.drawable.ttob_doggy1).getIntrinsicWidth() * 3 / 2;
        // Speed 190 gives 10 ms frames and a 1000 ms pass; each pass picks a new random column.
        for (int pass = 0; pass < 20; pass++) {
            runFrames(1000);
            // After each pass the position must stay within the bound, so twenty random restarts
            // all have to land on screen.
            assertTrue(walking.getTranslationX() + " > " + max, walking.getTranslationX() <= max);
        }
    }

    @Test
    public void fullScreenSavedFalseLeavesLayoutInScreenOff() {
        // Saving false in the default preferences is what the service reads as fullscreen off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(PrefUtil.PREF_FULLSCREEN, false).commit();
        Robolectric.buildService(DesignOverlayService.class).create();
        int flags = ((WindowManager.LayoutParams) windows().get(0).getLayoutParams()).flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    }

    @Test
    public void getIdFindsKnownNamesAndNamesUnknownOnes() {
        // A known name resolves to the matching field of the given R class; an unknown one must
        // throw a RuntimeException whose message contains the name.
        assertEquals(R.drawable.funnydog_63, DesignOverlayService.getId("funnydog_63", R.drawable.class));
        try {
            DesignOverlayService.getId("funnydog_64", R.drawable.class);
            // fail() throws an AssertionError, which is not a RuntimeException, so the catch below
            // cannot swallow it.
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("funnydog_64"));
        }
    }
}
