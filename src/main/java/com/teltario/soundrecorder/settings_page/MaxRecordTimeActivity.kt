/*
 * Shows the selectable maximum-recording-time options and stores the one the user taps in a
 * persisted setting. The inner adapter pairs a label array and a value array by index, and a row
 * is checked when its value equals selectedValue. A tap writes that row's value through the
 * setting provider. The collector started in onCreate feeds each value the setting emits back into
 * selectedValue, which redraws the rows. The check mark therefore moves only when the setting
 * reports the new value, not on the tap itself.
 */
package com.teltario.soundrecorder.settings_page

import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.ThemeUtils
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.common.utils.collectLatestOnStarted
import com.teltario.soundrecorder.databinding.ActivityMaxrecordtimeBinding
import com.teltario.soundrecorder.databinding.MaxRecordingTimeItemBinding
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.SettingsProvider
import com.teltario.soundrecorder.repository.settings.getSetting

private const val TAG = "MaxRecordTimeActivity"
class MaxRecordTimeActivity() : AppCompatActivity() {

    private lateinit var binding : ActivityMaxrecordtimeBinding
    /**
     * Created on first access, which happens while the adapter is built in onCreate. The adapter's
     * initial read, the click writes and the flow collector all share this one provider.
     */
    private val maxRecordingTimeSetting: SettingsProvider<String> by lazy {
        getSetting(this, Settings.MaxRecordingTime)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeUtils.applyThemes(this, true)
        enableEdgeToEdge()
        binding = ActivityMaxrecordtimeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.collapsingToolbar.title = getResources().getString(R.string.max_recording_time)
        binding.toolbar.title = getResources().getString(R.string.max_recording_time)
        setSupportActionBar(binding.toolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            setDisplayShowTitleEnabled(true)
        }

        // The adapter must exist before collection starts, because the collector writes each
        // emitted value into it.
        val adapter = MaxRecordTimeAdapter()
        binding.timeList.layoutManager = LinearLayoutManager(this)
        binding.timeList.adapter = adapter
        Utils.updateStatusBarVisibility(this)

        // Each value the flow emits replaces the adapter's selection. The adapter already starts
        // from get(), so a check mark is shown before the first emission.
        collectLatestOnStarted(maxRecordingTimeSetting.flow) {
            AsusLog.i(TAG, "maxRecordingTimeSetting.collectLatestOnStarted: $it")
            adapter.selectedValue = it
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Utils.updateStatusBarVisibility(this)
    }

    inner class MaxRecordTimeAdapter() : RecyclerView.Adapter<MaxRecordTimeAdapter.ItemViewHolder>() {
        /**
         * The initial selection is read synchronously from the setting. The setter rebinds every
         * row because both the previously checked row and the newly checked row change.
         */
        var selectedValue: String = maxRecordingTimeSetting.get()
            set(value) {
                field = value
                notifyDataSetChanged()
            }
        /**
         * Labels and stored values are matched by position: the label at index 2 stores the value
         * at index 2. The row count comes from the label array.
         */
        private val entryItems = resources.getStringArray(R.array.maxRecordingTime_list_preference)
        private val entryValues =
            resources.getStringArray(R.array.maxRecordingTimeValue_list_preference)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val binding = MaxRecordingTimeItemBinding.inflate(layoutInflater, parent, false)
            return ItemViewHolder(binding)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            with(holder.binding) {
                title.text = entryItems.getOrNull(position)
                // When no value exists at this index, getOrNull returns null, which never equals
                // the non-null selectedValue, so the row stays unchecked.
                checkbox.isChecked = entryValues.getOrNull(position) == selectedValue
            }
        }

        override fun getItemCount(): Int = entryItems.size

        inner class ItemViewHolder(val binding: MaxRecordingTimeItemBinding) : RecyclerView.ViewHolder(binding.root) {
            init {
                binding.root.setOnClickListener {
                    // bindingAdapterPosition is NO_POSITION while the holder is not bound to an
                    // adapter position, for example during a pending data change. The guard below
                    // keeps an index of -1 out of entryValues.
                    val position = bindingAdapterPosition
                    AsusLog.d(TAG, "ItemViewHolder: onClick $position")
                    if (position != RecyclerView.NO_POSITION) {
                        maxRecordingTimeSetting.put(entryValues[position])
                    }
                }
            }
        }
    }
}
