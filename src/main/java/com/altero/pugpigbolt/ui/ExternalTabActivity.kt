/*
 * Opens one configured custom tab, chosen by name, on a screen of its own. createIntent packs the
 * tab name, feed id, content id and encoded query as string extras. onCreate looks the tab up in
 * the config and finishes if the name is unknown; otherwise it puts the fragment from
 * TabContainerActivity.createTabFragment into the container. Toolbar setup, the options menu and
 * appearance updates are all handed to one TabContainerActivity.TabToolbar, which is built before
 * the tab lookup.
 */
package com.altero.pugpigbolt.ui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.databinding.DataBindingUtil
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.ActivityExternalTabBinding
import com.altero.pugpigbolt.domain.BoltConfig
import com.altero.pugpigbolt.ui.util.ActionBarHelper
import com.altero.pugpigbolt.util.AudioUtil

/**
 * Shows a hidden custom tab (one left out of the tab bar, reached by a /t/<tab> link) on its own screen,
 * with a toolbar that goes back.
 */
class ExternalTabActivity : BaseActivity(), ActionBarHelper.AppearanceUpdater {

    /**
     * Extra keys written by createIntent and read back in onCreate. Any of the four values may be
     * null.
     */
    companion object {
        private const val TAB_NAME = "ExternalTabActivity.TAB_NAME"
        private const val FEED_ID = "ExternalTabActivity.FEED_ID"
        private const val CONTENT_ID = "ExternalTabActivity.CONTENT_ID"
        private const val WEB_ENCODED_QUERY = "ExternalTabActivity.WEB_ENCODED_QUERY"

        fun createIntent(context: Context, tabName: String?, feedId: String?, contentId: String?, webEncodedQuery: String?): Intent {
            return Intent(context, ExternalTabActivity::class.java)
                .putExtra(TAB_NAME, tabName)
                .putExtra(FEED_ID, feedId)
                .putExtra(CONTENT_ID, contentId)
                .putExtra(WEB_ENCODED_QUERY, webEncodedQuery)
        }
    }

    private lateinit var binding: ActivityExternalTabBinding
    private lateinit var tabToolbar: TabContainerActivity.TabToolbar
    /**
     * Set only once onCreate finds the tab. It stays null when the lookup fails, and the menu
     * methods pass it to tabToolbar as it is.
     */
    private var tab: BoltConfig.CustomTab? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_external_tab)
        binding.theme = App.getTheme()
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Built before the tab lookup, so the lateinit field is already set when menu or
        // appearance callbacks run, even on the early finish path.
        tabToolbar = TabContainerActivity.TabToolbar(this, binding.toolbar, binding.toolbarFrame, binding.toolbarCustomView)

        AudioUtil.populateViewWithMiniPlayer(binding.miniAudioPlayer, supportFragmentManager)

        val tabName = intent.getStringExtra(TAB_NAME)
        val tab = App.getConfig().tab(tabName)
        // An unknown name is logged and the screen closes. The return skips building a fragment
        // for a tab that does not exist.
        if (tab == null) {
            App.getLog().w("ExternalTabActivity: unknown tab %s", tabName)
            finish()
            return
        }
        this.tab = tab

        // The last argument is a callback that applies this tab's toolbar settings to tabToolbar
        // when the fragment invokes it.
        val fragment = TabContainerActivity.createTabFragment(
            tab,
            intent.getStringExtra(FEED_ID),
            intent.getStringExtra(CONTENT_ID),
            intent.getStringExtra(WEB_ENCODED_QUERY),
            false,
            null,
            null
        ) { tabToolbar.applyTab(tab) }

        // createTabFragment may return null. The screen then stays open with an empty container.
        if (fragment != null) {
            supportFragmentManager.beginTransaction()
                .replace(binding.container.id, fragment)
                .commit()
        }
    }

    /**
     * Up closes the screen instead of opening a parent, so the reader returns to whatever started
     * it.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        tabToolbar.populateMenu(menu, tab)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Items the tab toolbar does not handle fall through to the base activity.
        return tabToolbar.onMenuItemSelected(item, tab) || super.onOptionsItemSelected(item)
    }

    // ActionBarHelper.AppearanceUpdater

    override fun applyDynamicActionBar(title: String?, paramset: String?) {
        tabToolbar.applyDynamicActionBar(title, paramset)
    }

    override fun updateToolbarAppearance(theme: String?, typeface: Typeface?, textColour: Int, backgroundColour: Int) {
        tabToolbar.updateAppearance(typeface, textColour, backgroundColour)
    }
}
