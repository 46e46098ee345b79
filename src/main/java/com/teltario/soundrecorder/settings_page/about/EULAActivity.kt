/*
 * Shows the end-user license agreement in a screen with a collapsing toolbar. onCreate themes the
 * activity, pads the text view for the navigation bar, gives the collapsing layout and the toolbar
 * the same title, and installs the toolbar as an up-enabled action bar before filling the text.
 */
package com.teltario.soundrecorder.settings_page.about

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.utils.ThemeUtils
import com.teltario.soundrecorder.common.utils.paddingNavigationBarInset
import com.google.android.material.appbar.CollapsingToolbarLayout

class EULAActivity : AppCompatActivity() {


  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The theme is applied before setContentView so the inflated layout uses it.
    ThemeUtils.applyThemes(this, true)
    enableEdgeToEdge()
    setContentView(R.layout.activity_eula)
    paddingNavigationBarInset(
      findViewById<View>(R.id.eula)
    )
    findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title =
      resources.getString(R.string.use_license_agreement)
    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    toolbar.title = resources.getString(R.string.use_license_agreement)
    setSupportActionBar(toolbar)
    supportActionBar?.apply {
      setDisplayHomeAsUpEnabled(true)
      setHomeButtonEnabled(true)
      setDisplayShowTitleEnabled(true)
    }
    setEULAText()
  }

  private fun setEULAText() {
    var legalProtoBufsText: CharSequence = getString(R.string.legal_eula)
    val regex = Regex("");
    legalProtoBufsText = regex.replaceFirst(legalProtoBufsText,"")
    val eulaTextView: TextView = findViewById(R.id.eula);
    // The agreement resource is rendered as HTML, so any anchor tags in it become link spans.
    eulaTextView.text = Html.fromHtml(legalProtoBufsText.toString());
    // Without this movement method, the link spans would show but would not respond to taps.
    eulaTextView.movementMethod = LinkMovementMethod.getInstance()
    eulaTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);

  }
  
  override fun onSupportNavigateUp(): Boolean {
    // Up goes through the back dispatcher, so registered back callbacks run just as they do for
    // the system back action.
    onBackPressedDispatcher.onBackPressed()
    return true
  }
}
