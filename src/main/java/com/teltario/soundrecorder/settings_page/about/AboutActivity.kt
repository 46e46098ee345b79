/*
 * Hosts the about-settings fragment under a collapsing toolbar, and both the toolbar and the
 * collapsing header carry the about title. The theme and edge-to-edge display are applied before
 * super.onCreate, and the Up arrow is sent through the back dispatcher.
 */
package com.teltario.soundrecorder.settings_page.about

import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.utils.ThemeUtils
import com.google.android.material.appbar.CollapsingToolbarLayout

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so it is in effect when
        // the layout is inflated.
        ThemeUtils.applyThemes(this, true)
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title = getResources().getString(R.string.about)
        var toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getResources().getString(R.string.about)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            setDisplayShowTitleEnabled(true)
        }
        // replace rather than add, so after recreation a fragment restored into content_frame is
        // swapped for a fresh one instead of being stacked under it.
        supportFragmentManager.beginTransaction()
            .replace(R.id.content_frame, AboutSettings())
            .commit()
    }


    override fun onSupportNavigateUp(): Boolean {
        // The Up arrow behaves exactly like Back: any registered back callbacks run first, and
        // otherwise the activity finishes.
        onBackPressedDispatcher.onBackPressed()
        return true
    }
}
