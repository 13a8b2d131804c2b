/*
 * Screen that hosts the audio player. init inflates the layout, titles the toolbar and places an
 * AudioPlayerFragment into containerView. Both the system back press and the toolbar's "back"
 * action close the screen with finish().
 */
package com.altero.pugpig.sounds;

import androidx.fragment.app.FragmentTransaction;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpigaudio.ui.fragment.AudioPlayerFragment;

public class AudioPlayerViewController extends AppCompatViewController implements AppCompatViewController.OnBackPressedHandler {

    /**
     * Always consumes the back press by finishing, so it is never passed on to anything else.
     */
    @Override
    public boolean hasHandledBackPress() {
        finish();
        return true;
    }

    @Override
    public void init() {
        super.init();
        setContentView(R.layout.audio_player);
        setOnBackPressedHandler(this);
        PPToolbar toolbar = findViewById(R.id.audio_player_toolbar);
        String toolbarTitle = PPStringUtils.get(R.string.audioplayer_navigation_title);
        toolbar.setTitle(toolbarTitle);
        toolbar.setContentDescription(toolbarTitle);
        // Only the "back" action is handled; any other action returns false, marking it unhandled.
        toolbar.setDelegate(action -> {
            if (action.equals("back")) {
                finish();
                return true;
            }

            return false;
        });

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // replace removes any fragment already in containerView before adding the new player
        // fragment.
        transaction.replace(R.id.containerView, new AudioPlayerFragment()).commit();
    }
}
