/*
 * Starts the app as a launcher would under Robolectric, then prints a text view of the screen, the
 * overlay window, the notifications and the button label instead of asserting anything. Control
 * runs from the package's launch intent to the activity, through its toggle button to the service
 * intent that the click records, through three seconds of frames, and into print. print walks each
 * view tree depth first. The Choreographer is paused before anything else, so the frame loop alone
 * decides how far the animations get.
 */
package mineren.doggy.onscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The app's start in Robolectric, its host here: opens the launcher activity as a launcher does,
 * presses its button, lets three seconds pass and prints what shows. The default test run leaves
 * it out; run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // While paused, the Choreographer runs a frame only when the main looper's clock moves, so
        // idling one frame delay at a time below advances the animations frame by frame.
        ShadowChoreographer.setPaused(true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent's component rather than a fixed class, so
        // whichever activity the manifest marks as launcher is opened; setup() carries it through
        // create, start and resume until it is visible.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("== " + activity.getClass().getSimpleName() + " (launcher activity)");
        print(activity.findViewById(android.R.id.content), "");

        // Robolectric does not run a service on startService; it only records the intent, which
        // getNextStartedService hands back, so the service is built and driven by hand just below.
        activity.findViewById(R.id.btn_toggle).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("== button pressed; started " + started.getComponent().getClassName());
        // create() runs onCreate, then startCommand(0, 1) calls onStartCommand with no flags and
        // start id 1.
        Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class),
                started).create().startCommand(0, 1);
        // Each step moves the clock by one frame delay and so runs one frame; with a delay of d ms
        // the loop takes 3000 / d steps, rounded up.
        for (long t = 0; t < 3000; t += ShadowChoreographer.getFrameDelay().toMillis()) {
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        }

        // The shadow window manager lists every root view added through it, and that includes the
        // activity's own decor view, which is skipped below.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View root : windows.getViews()) {
            if (root == activity.getWindow().getDecorView()) {
                continue;
            }
            // The type is printed as its raw int constant; the flag test shows whether the window
            // is laid out over the whole screen.
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            System.out.println("== overlay window after 3 s: type " + params.type + ", layout in screen "
                    + ((params.flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN) != 0));
            print(root, "");
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("== notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action action : n.actions) {
                System.out.println("   action: " + action.title);
            }
        }
        // The label shows whether the activity, subscribed between onStart and onStop, received an
        // OverlayServiceEvent after the service started.
        System.out.println("== settings button now: " + ((TextView) activity.findViewById(R.id.btn_toggle)).getText());
    }

    /**
     * Prints one line per view and indents two more spaces for each level of nesting.
     */
    private static void print(View view, String indent) {
        String line = view.getClass().getSimpleName();
        // The framework's content frame keeps just its class name; any other view with an id also
        // gets its resource entry name.
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
            line += " " + view.getResources().getResourceEntryName(view.getId());
        }
        if (view instanceof SeekBar) {
            line += ": " + ((SeekBar) view).getProgress() + " of " + ((SeekBar) view).getMax();
        } else if (view instanceof Spinner) {
            line += ": " + ((Spinner) view).getSelectedItem();
        } else if (view instanceof CompoundButton) {
            line += ": " + ((CompoundButton) view).getText() + ", checked " + ((CompoundButton) view).isChecked();
        } else if (view instanceof TextView) {
            line += ": " + ((TextView) view).getText();
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof AnimationDrawable) {
            AnimationDrawable animation = (AnimationDrawable) ((ImageView) view).getDrawable();
            int current = 0;
            // This finds the index of the frame on show by comparing each frame with getCurrent;
            // if getCurrent is the frame at index 2, the line says "showing frame 3".
            while (animation.getFrame(current) != animation.getCurrent()) {
                current++;
            }
            // getDuration(0) gives only the first frame's duration.
            line += ": " + animation.getNumberOfFrames() + " frames of " + animation.getDuration(0)
                    + " ms, running " + animation.isRunning() + ", showing frame " + (current + 1)
                    + ", at x " + view.getTranslationX() + " y " + view.getTranslationY()
                    + (view.getAnimation() == null ? "" : ", moving by " + view.getAnimation().getClass().getSimpleName());
        }
        System.out.println(indent + line);
        // A Spinner is a ViewGroup, but its children are adapter views and its selection is
        // already printed, so the walk does not go into it.
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
