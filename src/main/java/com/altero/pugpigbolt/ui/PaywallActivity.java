package com.altero.pugpigbolt.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.fragment.PaywallFragment;

/**
 * Shows the paywall for a locked story on its own screen (a timeline item the reader may not open).
 */
public class PaywallActivity extends BaseActivity {

    private static final String STORY_JSON = "PaywallActivity.STORY_JSON";
    private static final String TAB_GROUP = "PaywallActivity.TAB_GROUP";
    private static final String FILTER_GROUP = "PaywallActivity.FILTER_GROUP";

    public static void start(FragmentActivity activity, Story story, String tabGroup, String filterGroup) {
        if (activity == null || story == null) return;

        Intent intent = new Intent(activity, PaywallActivity.class);
        intent.putExtra(STORY_JSON, story.toString());
        intent.putExtra(TAB_GROUP, tabGroup);
        intent.putExtra(FILTER_GROUP, filterGroup);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String storyJson = getIntent().getStringExtra(STORY_JSON);
        Story story = storyJson != null ? new Story(storyJson) : null;

        // The fragment keeps its story only in memory, so it is made anew for a recreated screen too
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new PaywallFragment(story))
                .commit();

        if (savedInstanceState == null) {
            App.getAnalytics().trackPaywallDisplayed(story, getIntent().getStringExtra(TAB_GROUP), getIntent().getStringExtra(FILTER_GROUP));
        }
    }

    public void closeActivity() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
