package mineren.doggy.onscreen.activity_dog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import mineren.doggy.onscreen.R;
import mineren.doggy.onscreen.app_dog.AppEnvironment;
import mineren.doggy.onscreen.event_dog.OverlayServiceEvent;
import mineren.doggy.onscreen.service_dog.DesignOverlayService;
import mineren.doggy.onscreen.util_dog.PrefUtil;

/**
 * The settings screen of the app, opened from the launcher and from the overlay's notification.
 * It saves the settings that DesignOverlayService reads and starts or stops that service.
 */
public class ActivitySettings_Dog extends Activity {

    private SeekBar mSpeed;

    private Spinner mWalking;

    private Spinner mFunny;

    private CheckBox mFullScreen;

    /**
     * Starts the overlay while it is stopped and stops it while it runs; its label follows.
     */
    private Button mToggle;

    /**
     * Static factory method for creating a new intent of the settings screen.
     *
     * @param context Context to create the intent with
     * @return a new intent of the settings screen
     */
    public static Intent createIntent(final Context context) {
        return new Intent(context, ActivitySettings_Dog.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_dog);
        mSpeed = (SeekBar) findViewById(R.id.seek_speed);
        mWalking = (Spinner) findViewById(R.id.spinner_walking);
        mFunny = (Spinner) findViewById(R.id.spinner_funny);
        mFullScreen = (CheckBox) findViewById(R.id.check_fullscreen);
        mToggle = (Button) findViewById(R.id.btn_toggle);

        // The defaults are the ones DesignOverlayService reads with.
        SharedPreferences prefs = getSharedPreferences("prefs_doggy", MODE_PRIVATE);
        mSpeed.setProgress(prefs.getInt("prank_speed", 80));
        mWalking.setSelection(prefs.getInt("prank_walking", 0));
        mFunny.setSelection(prefs.getInt("prank_funny", 0));
        mFullScreen.setChecked(PrefUtil.isFullScreen(this));

        mToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = DesignOverlayService.createIntent(ActivitySettings_Dog.this);
                if (AppEnvironment.INSTANCE.isOverlayServiceRunning()) {
                    stopService(intent);
                } else {
                    saveSettings();
                    startService(intent);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        showRunning(AppEnvironment.INSTANCE.isOverlayServiceRunning());
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveSettings();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOverlayServiceEvent(OverlayServiceEvent event) {
        showRunning(event.isRunning);
    }

    private void showRunning(boolean running) {
        mToggle.setText(running ? R.string.button_stop : R.string.button_start);
    }

    private void saveSettings() {
        getSharedPreferences("prefs_doggy", MODE_PRIVATE).edit()
                .putInt("prank_speed", mSpeed.getProgress())
                .putInt("prank_walking", mWalking.getSelectedItemPosition())
                .putInt("prank_funny", mFunny.getSelectedItemPosition())
                .apply();
        PrefUtil.setFullScreen(this, mFullScreen.isChecked());
    }
}
