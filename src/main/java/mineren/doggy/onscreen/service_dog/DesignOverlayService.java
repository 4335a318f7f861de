/*
 * Runs a foreground service that adds a full-screen system overlay window showing two looping
 * frame animations: a walking sprite that keeps crossing the screen and a stationary "funny"
 * animation. onCreate reads the frame speed and the two animation choices from the "prefs_doggy"
 * preferences, registers the dismiss receiver, posts the ongoing notification, measures the
 * display and then calls showOverlay. The setup methods read fields that onCreate sets before
 * showOverlay runs, such as the speed, the duration, the screen size and both image views. Tapping
 * the notification's dismiss action broadcasts ACTION_DISMISS, the receiver calls stopSelf, and
 * onDestroy unregisters the receiver, removes the overlay window and cancels the notification.
 */
package mineren.doggy.onscreen.service_dog;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.util.Random;

import mineren.doggy.onscreen.R;
import mineren.doggy.onscreen.activity_dog.ActivitySettings_Dog;
import mineren.doggy.onscreen.app_dog.AppEnvironment;
import mineren.doggy.onscreen.util_dog.PrefUtil;

/**
 * Service that displays the OnScreen overlay.
 */
public class DesignOverlayService extends Service {

    /**
     * The ID of the notification that is displayed by the overlay service.
     */
    private static final int NOTIFICATION_ID = 10000;

    /**
     * Action fired when the user dismisses the overlay by the notification.
     */
    private static final String ACTION_DISMISS = "planet.mouse.onscreen.ACTION_DISMISS";

    /**
     * Notification manager used to display and cancel the notification shown by the service.
     */
    private NotificationManager mNotificationManager;

    /**
     * The window manager is required to add the overlay to the device at runtime.
     */
    private WindowManager mWindowManager;

    /**
     * Root view of the overlay. The overlay itself.
     */
    private View mRootView;

    /**
     * The view showing the walking animation that moves across the screen.
     */
    private ImageView mDesignWalking;

    /**
     * The view for the stationary looping animation chosen by the prank_funny preference, filled
     * by one of the setupFunny methods.
     */
    private ImageView mDesignFunny;

    /**
     * Duration of every animation frame in milliseconds, stored as 200 minus the saved preference,
     * so a larger saved value gives faster frames.
     */
    private int prank_speed;

    /**
     * Time in milliseconds for one crossing of the screen, scaled from prank_speed so that 80 ms
     * frames give 8000 ms.
     */
    private long walking_duration;

    /**
     * Display width in pixels, used as the end point of the horizontal walk and as the range for a
     * random column.
     */
    private int device_width;

    private int device_height;

    /**
     * Picks one of the four funny animations for values 0 to 3; any other value sets up no funny
     * animation.
     */
    private int funny_sr;

    /**
     * 0 selects the left-to-right walk and 1 the top-to-bottom walk; any other value sets up no
     * walking animation.
     */
    private int walking_sr;

    /**
     * Drawable resource ids of the frames, resolved by name through getId.
     */
    private int arr_funny[];

    private int arr_walking[];

    /**
     * Static factory method for creating a new intent of the overlay service.
     *
     * @param context Context to create the intent with
     * @return a new intent of the overlay service
     */
    public static Intent createIntent(final Context context) {
        return new Intent(context, DesignOverlayService.class);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Marks the service as running in the app-wide environment; onDestroy clears the flag
        // again.
        AppEnvironment.INSTANCE.setOverlayServiceRunning(true);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        SharedPreferences prefs = getSharedPreferences("prefs_doggy", MODE_PRIVATE);
        prank_speed = prefs.getInt("prank_speed", 80);
        // Inverts the setting: the default 80 becomes 120 ms per frame, and a saved 150 becomes 50
        // ms.
        prank_speed = 200 - prank_speed;
        funny_sr = prefs.getInt("prank_funny", 0);
        walking_sr = prefs.getInt("prank_walking", 0);
        // Multiplying before dividing keeps the integer result exact for these values: 120 * 8000
        // / 80 gives 12000 ms for one crossing.
        walking_duration = (prank_speed * 8000)/80;
        /**
         * Whenever the user dismisses the overlay by the notification, the ACTION_DISMISS action is fired to ensure
         * that the BroadcastReceiver below receives this intent to stop the service and remove the overlay.
         */
        registerReceiver(mReceiver, new IntentFilter(ACTION_DISMISS));

        /**
         * Shows a notification icon for the overlay service which opens the settings activity of the app when tapped.
         */
        showNotification();

        // Inflated without a parent, because the window manager attaches it as its own root window
        // in showOverlay.
        mRootView = LayoutInflater.from(this).inflate(R.layout.design_overlay_dog, null, false);
        mDesignWalking = (ImageView) mRootView.findViewById(R.id.img_walking);
        mDesignFunny = (ImageView) mRootView.findViewById(R.id.img_funny);
        // The display size in pixels, as getSize reports it, bounds both walks and their random
        // lanes.
        Display display = mWindowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        device_width = size.x;
        device_height = size.y;
        Log.v("width", device_width+"");
        Log.v("height", device_height+"");
        // showOverlay needs the display size and both image views set above, so it must come after
        // them.
        showOverlay();

        registerReceiver(mReceiver, new IntentFilter(ACTION_DISMISS));
        showNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /**
         * The service is not recreated by the system if it gets killed.
         */
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        AppEnvironment.INSTANCE.setOverlayServiceRunning(false);

        // The receiver is unregistered first, then the window is removed; dismissOverlay nulls the
        // views, so nothing after it may use them.
        unregisterReceiver(mReceiver);
        dismissOverlay();
        cancelNotification();
        super.onDestroy();
    }

    /**
     * Reads a static int field of the given class, here the generated R.drawable, by its name
     * through reflection. getInt ignores its argument for a static field. Any failure, such as a
     * frame name with no matching field, is wrapped in a RuntimeException that names the resource.
     */
    public static int getId(String resourceName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(resourceName);
            return idField.getInt(idField);
        } catch (Exception e) {
            throw new RuntimeException("No resource ID found for: "
                    + resourceName + " / " + c, e);
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service runs only when it is started.
        return null;
    }

    /**
     * Each preference selects at most one setup method. The views are configured and their
     * animations started before the root view is added, with the full-screen flag taken from
     * PrefUtil.
     */
    private void showOverlay() {
        if(walking_sr == 0)
        setupLeftToRight();
        if(walking_sr == 1)
        setupTopToBottom();
        if(funny_sr == 0)
        setupFunny1();
        if(funny_sr == 1)
        setupFunny2();
        if(funny_sr == 2)
        setupFunny3();
        if(funny_sr == 3)
        setupFunny4();
        mWindowManager.addView(mRootView, createDefaultSystemWindowParams(PrefUtil.isFullScreen(this)));
    }

    /**
     * Takes the sprite size from the first frame's bitmap and resolves the ten frames doggy_ltr1
     * to doggy_ltr10. It loops them at prank_speed per frame, then slides the view horizontally
     * across the screen over walking_duration.
     */
    public void setupLeftToRight(){
        BitmapDrawable bd = (BitmapDrawable) this.getResources().getDrawable(
                R.drawable.doggy_ltr1);
        final int img_width = bd.getBitmap().getWidth();
        final int img_height = bd.getBitmap().getHeight();
        arr_walking = new int[10];
        for (int i = 0;i<10;i++){
            try{
                arr_walking[i] = getId("doggy_ltr"+String.format("%d",i+1) , R.drawable.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        AnimationDrawable animation = new AnimationDrawable();
        for (int i = 0;i<10;i++) {
            animation.addFrame(this.getResources().getDrawable(arr_walking[i]), prank_speed);
        }
        animation.setOneShot(false);
        mDesignWalking.setImageDrawable(animation);
        animation.start();
        // Starting at -img_width puts the sprite fully off the left edge, and it travels until its
        // left side reaches the right edge.
        final TranslateAnimation anim_leftright1 = new TranslateAnimation(-img_width, device_width, 0, 0);
        anim_leftright1.setDuration(walking_duration);
        mDesignWalking.startAnimation(anim_leftright1);
        anim_leftright1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                int min = 0;
                // Keeps half a sprite height of space below the sprite: with a 1920 px screen and
                // a 200 px sprite, max is 1620 and the row falls in [0, 1620]. Random.nextInt
                // throws IllegalArgumentException when its bound is not positive, which happens
                // once the sprite is about two thirds of the screen height or taller.
                int max = device_height - (img_height + img_height/2);
                Random r = new Random();
                int i1 = r.nextInt(max - min + 1) + min;
                // The row is set on the view itself, because the TranslateAnimation only moves the
                // sprite along X.
                mDesignWalking.setTranslationY(i1);
                mDesignWalking.startAnimation(anim_leftright1);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    /**
     * Follows the same pattern as the left-to-right walk, but loops the twelve frames ttob_doggy1
     * to ttob_doggy12 and slides the view vertically. At the end of each pass the sprite gets a
     * random column.
     */
    public void setupTopToBottom(){
        BitmapDrawable bd = (BitmapDrawable) this.getResources().getDrawable(
                R.drawable.ttob_doggy1);
        final int img_width = bd.getBitmap().getWidth();
        final int img_height = bd.getBitmap().getHeight();
        arr_walking = new int[13];
        for (int i = 0;i<12;i++){
            try{
                arr_walking[i] = getId("ttob_doggy"+String.format("%d",i+1) , R.drawable.class);
                Log.v("-->>>>> ","ttob_doggy"+String.format("%d",i+1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        AnimationDrawable animation = new AnimationDrawable();
        for (int i = 0;i<12;i++) {
            animation.addFrame(this.getResources().getDrawable(arr_walking[i]), prank_speed);
        }
        animation.setOneShot(false);
        mDesignWalking.setImageDrawable(animation);
        animation.start();
        // Starting at -img_height puts the sprite fully above the top edge, and it travels until
        // its top reaches the bottom edge.
        final TranslateAnimation anim_topbottom1 = new TranslateAnimation(0, 0, -img_height, device_height);
        anim_topbottom1.setDuration(walking_duration);
        mDesignWalking.startAnimation(anim_topbottom1);
        anim_topbottom1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                int min = 0;
                // Picks a random column in [0, max] that keeps half a sprite width of space right
                // of the sprite, as the left-to-right walk does for its row.
                int max = device_width - (img_width + img_width/2);
                Random r = new Random();
                int i1 = r.nextInt(max - min + 1) + min;
                mDesignWalking.setTranslationX(i1);
                mDesignWalking.startAnimation(anim_topbottom1);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    /**
     * Loops the 79 frames funny_puppy1 to funny_puppy79 on the stationary view at prank_speed per
     * frame, with no movement.
     */
    public void setupFunny1(){
        arr_funny = new int[80];
        for (int i = 0;i<79;i++){
            try{
                arr_funny[i] = getId("funny_puppy"+String.format("%d",i+1) , R.drawable.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        AnimationDrawable animation = new AnimationDrawable();
        for (int i = 0;i<79;i++) {
            animation.addFrame(this.getResources().getDrawable(arr_funny[i]), prank_speed);
        }
        animation.setOneShot(false);
        mDesignFunny.setImageDrawable(animation);
        animation.start();
    }

    /**
     * Loops the 51 frames barkingdog1_1 to barkingdog1_51 on the stationary view at prank_speed
     * per frame.
     */
    public void setupFunny2(){
        arr_funny = new int[52];
        for (int i = 0;i<51;i++){
            try{
                arr_funny[i] = getId("barkingdog1_"+String.format("%d",i+1) , R.drawable.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        AnimationDrawable animation = new AnimationDrawable();
        for (int i = 0;i<51;i++) {
            animation.addFrame(this.getResources().getDrawable(arr_funny[i]), prank_speed);
        }
        animation.setOneShot(false);
        mDesignFunny.setImageDrawable(animation);
        animation.start();
    }

    /**
     * Loops the 52 frames barkingdog2_1 to barkingdog2_52 on the stationary view at prank_speed
     * per frame.
     */
    public void setupFunny3(){
        arr_funny = new int[53];
        for (int i = 0;i<52;i++){
            try{
                arr_funny[i] = getId("barkingdog2_"+String.format("%d",i+1) , R.drawable.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        AnimationDrawable animation = new AnimationDrawable();
        for (int i = 0;i<52;i++) {
            animation.addFrame(this.getResources().getDrawable(arr_funny[i]), prank_speed);
        }
        animation.setOneShot(false);
        mDesignFunny.setImageDrawable(animation);
        animation.start();
    }

    /**
     * Loops the 63 frames funnydog_1 to funnydog_63 on the stationary view at prank_speed per
     * frame.
     */
    public void setupFunny4(){
        arr_funny = new int[64];
        for (int i = 0;i<63;i++){
            try{
                arr_funny[i] = getId("funnydog_"+String.format("%d",i+1) , R.drawable.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        AnimationDrawable animation = new AnimationDrawable();
        for (int i = 0;i<63;i++) {
            animation.addFrame(this.getResources().getDrawable(arr_funny[i]), prank_speed);
        }
        animation.setOneShot(false);
        mDesignFunny.setImageDrawable(animation);
        animation.start();
    }

    /**
     * removeView needs the root view that was added, so the fields are nulled only afterwards,
     * releasing the views together with their running animations.
     */
    private void dismissOverlay() {
        mWindowManager.removeView(mRootView);
        mRootView = null;
        mDesignWalking=null;
        mDesignFunny=null;
    }

    /**
     * Builds an ongoing notification: tapping it opens the settings activity, and its action
     * button broadcasts ACTION_DISMISS. startForeground posts it under NOTIFICATION_ID and puts
     * the service in the foreground.
     */
    private void showNotification() {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setStyle(
                        new NotificationCompat.BigTextStyle()
                                .bigText(getString(R.string.notification_big_text)))
                .setSmallIcon(R.drawable.ic_notification)
                .setOngoing(true)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.notification_small_text))
                .setContentIntent(getNotificationIntent(null));

        mBuilder.addAction(R.drawable.ic_action_clear, getString(R.string.notification_action_dismiss),
                getNotificationIntent(ACTION_DISMISS));

        startForeground(NOTIFICATION_ID, mBuilder.build());
    }

    private void cancelNotification() {
        // Uses the same id that startForeground posted, so the ongoing notification is removed
        // when the service stops.
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * A null action gives a PendingIntent that opens the settings activity; any other action gives
     * a broadcast carrying that action, which mReceiver filters for. FLAG_CANCEL_CURRENT replaces
     * an existing matching PendingIntent with request code 0 rather than reusing it.
     */
    private PendingIntent getNotificationIntent(final String action) {
        if (action == null) {
            final Intent intent = ActivitySettings_Dog.createIntent(this);
            return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            final Intent intent = new Intent(action);
            return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
    }

    /**
     * Builds a full-size system overlay window; with full screen on, FLAG_LAYOUT_IN_SCREEN lays it
     * out over the whole screen, and otherwise no flags are set.
     */
    private static WindowManager.LayoutParams createDefaultSystemWindowParams(final boolean isFullScreen) {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                isFullScreen ? WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN : 0,
                PixelFormat.TRANSLUCENT
        );

        // Replaces the TRANSLUCENT format given to the constructor with 32-bit RGBA, which keeps
        // the alpha channel for the transparent sprites.
        params.format = PixelFormat.RGBA_8888;
        return params;
    }

    /**
     * The broadcast receiver that stops the service when the dismiss action is sent from the notification.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            switch (action) {
                case ACTION_DISMISS:
                    // Stopping the service leads to onDestroy, which removes the overlay window
                    // and cancels the notification.
                    stopSelf();
                    break;

                default:
                    break;
            }
        }
    };

}
