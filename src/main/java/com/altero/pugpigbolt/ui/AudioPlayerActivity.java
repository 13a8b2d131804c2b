/*
 * Hosts the audio player fragment under a themed toolbar whose up button acts as back. start opens
 * the screen from any context, and getPendingIntent gives a pending intent that reopens it.
 */
package com.altero.pugpigbolt.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.databinding.DataBindingUtil;

import com.altero.pugpigaudio.ui.fragment.AudioPlayerFragment;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityAudioPlayerBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.util.ThemeUtils;

public class AudioPlayerActivity extends BaseActivity {

    private ActivityAudioPlayerBinding binding = null;

    public static void start(Context context) {
        // A null context falls back to the application context.
        Context from = context != null ? context : App.getContext();
        Intent intent = new Intent(from, AudioPlayerActivity.class);
        // Outside an Activity, for example with the application context, Android needs
        // FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (!(from instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        from.startActivity(intent);
    }

    public static PendingIntent getPendingIntent() {
        Intent intent = new Intent(App.getContext(), AudioPlayerActivity.class);
        // Bring an open player to the front instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT makes each call return the same pending intent.
        // FLAG_IMMUTABLE supplies the mutability flag that Android 12 and later require.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        return PendingIntent.getActivity(App.getContext(), 0, intent, flag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BoltTheme theme = App.getTheme();
        binding = DataBindingUtil.setContentView(this, R.layout.activity_audio_player);
        binding.setTheme(theme);
        setSupportActionBar(binding.toolbar);

        int toolbarTint = theme.getAudioplayer_toolbar_tintColour();
        ThemeUtils.themeStatusBar(getWindow(), theme.getAudioplayer_toolbar_backgroundColour());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        binding.toolbar.setNavigationIcon(BoltTheme.getTintedDrawable(binding.toolbar.getNavigationIcon(), toolbarTint));

        // After recreation the fragment manager restores the player fragment itself; replacing it
        // again would discard that restored instance for a new one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.containerView, new AudioPlayerFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves as back, so it returns to whichever screen opened the player.
        this.onBackPressed();
        return true;
    }
}
