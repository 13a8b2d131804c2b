/*
 * Displays the app log and shares it by email. onCreate themes the toolbar and status bar, then
 * showLog puts the log preamble and body into a web view as escaped, wrapping preformatted text.
 * The toolbar's one send item calls sendLogsInfo with receipts included. sendLogsInfo is static,
 * so other screens can share logs without opening this one.
 */
package com.altero.pugpigbolt.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.Menu
import android.view.MenuItem
import androidx.databinding.DataBindingUtil
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.ActivityLogBinding
import com.altero.pugpigbolt.domain.BoltTheme
import com.altero.pugpigbolt.util.StringUtils
import com.altero.pugpigbolt.util.ThemeUtils

/**
 * Shows the app's log (/c/logs, long press on the settings version row) and sends it on (/c/logs/send).
 */
class LogActivity : BaseActivity() {

    companion object {
        /**
         * Id of the single menu item, checked again in onOptionsItemSelected.
         */
        private const val MENU_SEND = Menu.FIRST

        /**
         * Shares the exported log (AppProvider's content URI) to the config's support emails,
         * with the store receipts too when [includeReceipts] is true and there are any.
         */
        fun sendLogsInfo(activity: Activity, includeReceipts: Boolean) {
            // Only export URIs that are non-null are collected, so the list holds zero, one or two
            // entries.
            val uris = ArrayList<Uri>()
            App.getLog().getExportUri()?.let { uris.add(it) }
            if (includeReceipts) {
                App.getAuth().getReceiptsExportUri()?.let { uris.add(it) }
            }
            // With nothing exported, a warning is logged and no chooser is shown.
            if (uris.isEmpty()) {
                App.getLog().w("LogActivity: no log to send")
                return
            }

            // One URI goes out as ACTION_SEND with a single stream extra, and two as
            // ACTION_SEND_MULTIPLE with a list. The action and the stream extra's type must agree
            // for the receiving app to read the attachments.
            val intent = Intent(if (uris.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND)
            intent.type = "text/plain"
            // EXTRA_EMAIL takes a String array, so the support email list is converted.
            intent.putExtra(Intent.EXTRA_EMAIL, App.getConfig().supportEmails.toTypedArray())
            intent.putExtra(Intent.EXTRA_SUBJECT, StringUtils.getNamedLocalisableString("log_send_subject", activity.getString(R.string.app_name)))
            if (uris.size > 1) {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, uris[0])
            }
            // Grants the chosen app read access to the content URIs it is handed.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            activity.startActivity(Intent.createChooser(intent, StringUtils.getLocalisableString(R.string.sharing_send_to)))
        }
    }

    private lateinit var binding: ActivityLogBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val boltTheme = App.getTheme()
        binding = DataBindingUtil.setContentView(this, R.layout.activity_log)
        binding.theme = boltTheme
        setSupportActionBar(binding.toolbar)

        ThemeUtils.themeStatusBar(window, boltTheme.settings_toolbar_backgroundColour)
        supportActionBar?.let { actionBar ->
            actionBar.title = BoltTheme.styledStringWithFont(StringUtils.getNamedLocalisableString("log_title"), boltTheme.settings_toolbar_titleFont)
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        binding.toolbar.navigationIcon = BoltTheme.getTintedDrawable(binding.toolbar.navigationIcon, boltTheme.settings_toolbar_tintColour)

        showLog()
    }

    private fun showLog() {
        // A null log body becomes an empty string, so only the preamble shows.
        val text = App.getLog().preambleText() + (App.getLog().getAsString() ?: "")
        val html = "<html><body><pre style=\"white-space: pre-wrap; word-wrap: break-word;\">" +
                Html.escapeHtml(text) + "</pre></body></html>"
        binding.logText.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_SEND, Menu.NONE, StringUtils.getNamedLocalisableString("log_send"))
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MENU_SEND) {
            sendLogsInfo(this, true)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up behaves exactly like back.
        onBackPressed()
        return true
    }
}
