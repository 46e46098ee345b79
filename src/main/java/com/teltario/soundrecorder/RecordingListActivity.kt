/*
 * Hosts the recording list screen. onCreate sets up the collapsing toolbar and action bar, finds
 * the RecordingListFragment in the layout and gives it both bottom navigation views, then passes
 * on any file named by the launching intent and starts the permission flow. Almost every action
 * goes to listFragment, so it must be found before doPlayFile or the permission callbacks run.
 * onNewIntent repeats the file selection for each later intent and also updates the fragment's
 * folder.
 */
package com.teltario.soundrecorder

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.teltario.soundrecorder.permission.Cta
import com.teltario.soundrecorder.permission.CtaCheck
import com.teltario.soundrecorder.permission.PermissionChecker
import com.teltario.soundrecorder.permission.PermissionGroup
import com.teltario.soundrecorder.permission.PermissionManager
import com.teltario.soundrecorder.settings.SettingsActivity
import com.teltario.soundrecorder.utils.ThemeUtils
import com.teltario.soundrecorder.utils.common.AsusLog
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView

class RecordingListActivity :
    AppCompatActivity(),
    PermissionChecker,
    CtaCheck {

    /**
     * Exposed as a plain field for Java callers. It is null when the layout's fragment is missing
     * or is not a RecordingListFragment, and then every call on it is skipped.
     */
    @JvmField
    var listFragment: RecordingListFragment? = null

    override val permissionManager: PermissionManager = PermissionManager(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        AsusLog.d(TAG, "onCreate intent flag: ${intent?.flags}")
        super.onCreate(savedInstanceState)
        ThemeUtils.applyThemes(this, true, R.style.ListPageNavigationBar)
        setContentView(R.layout.activity_recording_list)
        // Returning the insets untouched replaces these views' own inset handling, so they add no
        // system-window padding themselves and pass the insets on unconsumed.
        findViewById<View>(R.id.coordinator_layout).setOnApplyWindowInsetsListener { _, insets -> insets }
        findViewById<View>(R.id.viewpager_tab).setOnApplyWindowInsetsListener { _, insets -> insets }
        val collapsingToolbar = findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        collapsingToolbar.title = resources.getString(R.string.recordlist_title)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar).also { it.title = resources.getString(R.string.recordlist_title) })
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            setDisplayShowTitleEnabled(true)
        }
        listFragment = supportFragmentManager.findFragmentById(R.id.managerfragment) as? RecordingListFragment
        listFragment?.run {
            setBottomNavigationView(
                findViewById<BottomNavigationView>(R.id.viewpager_tab),
                findViewById<BottomNavigationView>(R.id.multi_select_tab)
            )
        }

        // Runs after listFragment is assigned, because the chosen file is handed to it, and before
        // the permission flow below has finished.
        doPlayFile(intent)
        requestEssentialPermissions()
    }

    /**
     * Picks at most one file: the playfile extra wins, otherwise the first fileslist entry. For
     * example, playfile null and fileslist [a, b] selects a, while no extras or an empty list
     * select nothing.
     */
    private fun doPlayFile(intent: Intent?) {
        val folder = intent?.getStringExtra("folder")
        val fileslist = intent?.getStringArrayListExtra("fileslist")
        val onlythese = intent?.getStringArrayListExtra("onlythesefiles")
        val playfile = intent?.getStringExtra("playfile")
        AsusLog.d(TAG, "doPlayFile(): folder=$folder, fileslist=$fileslist, playfile=$playfile, onlythesefiles=$onlythese")
        (playfile ?: fileslist?.firstOrNull())?.let {
            listFragment?.setPlayFile(it)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        doPlayFile(intent)
        listFragment?.setCurrentFolder(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_recording_list, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Goes through onBackPressed so the fragment can consume the press before the
                // activity finishes.
                onBackPressed()
                true
            }

            R.id.menu_setting -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onBackPressed() {
        // The fragment returns true when it handled the press itself, which skips the default back
        // behaviour.
        if (listFragment?.onBackPressed() == true) return
        super.onBackPressed()
    }

    /**
     * Works in two stages. If showCtaDialog reports false for Cta.PLAYER, that state is reset and
     * the activity finishes. Otherwise the PLAYER permissions are requested, and the outcome comes
     * from rechecking hasEssentialPermissions rather than from the callback result: the activity
     * finishes if they are missing and notifies the fragment if they are granted.
     */
    private fun requestEssentialPermissions() {
        AsusLog.d(TAG, "requestEssentialPermissions()")
        showCtaDialog(Cta.PLAYER) { state ->
            if (!state) {
                Cta.PLAYER.reset(this)
                finish()
                return@showCtaDialog
            }

            permissionManager.requestPermissionIfNeeded(PermissionGroup.PLAYER, onRequestPermissionFinish = { result ->
                AsusLog.d(TAG, "onRequestPermissionFinish(PLAYER): result = [$result]")
                if (!PermissionManager.hasEssentialPermissions(this, PermissionGroup.PLAYER)) {
                    finish()
                } else {
                    listFragment?.onFilePermissionGranted()
                }
            })
        }
    }

    companion object {
        private const val TAG = "RecordingListActivity"
    }
}
