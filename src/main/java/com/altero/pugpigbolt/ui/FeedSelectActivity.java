/*
 * Fills the whole content view with a FeedSelectFragment for the timeline set named in the
 * PARAM_SET extra. The status bar takes the theme's timeline-set background colour.
 */
package com.altero.pugpigbolt.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.ui.fragment.FeedSelectFragment;
import com.altero.pugpigbolt.util.ThemeUtils;

/**
 * Chooses the timelines of one timeline set (/c/timelineset/<set>); the choice is saved by FeedSelectFragment.
 */
public class FeedSelectActivity extends BaseActivity {

    private static final String PARAM_SET = "FeedSelectActivity.PARAM_SET";

    public static Intent create(Context context, String setName) {
        Intent intent = new Intent(context, FeedSelectActivity.class);
        intent.putExtra(PARAM_SET, setName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.themeStatusBar(getWindow(), App.getTheme().getTimeline_set_backgroundColour());

        // After recreation the fragment manager restores the existing fragment. A replace only on
        // first creation avoids building a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, FeedSelectFragment.create(getIntent().getStringExtra(PARAM_SET)))
                    .commit();
        }
    }
}
