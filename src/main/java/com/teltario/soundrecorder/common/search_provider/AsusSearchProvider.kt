/*
 * Publishes the app's settings screens to the system settings search through the platform
 * SearchIndexablesProvider contract. queryXmlResources turns the preference XML descriptors in the
 * companion object into MatrixCursor rows. Each row is tagged with an intent action and this
 * package so that a search hit can open the matching activity. queryNonIndexableKeys returns
 * preference keys that search must leave out, and queryRawData returns no rows. Every query builds
 * a fresh cursor, and nothing is cached between calls.
 */
package com.teltario.soundrecorder.common.search_provider

import android.database.Cursor
import android.database.MatrixCursor
import android.provider.SearchIndexableResource
import android.provider.SearchIndexablesContract
import android.provider.SearchIndexablesProvider
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.utils.SkuUtils
import com.teltario.soundrecorder.settings_page.CallrecordSettingsActivity
import com.teltario.soundrecorder.settings_page.SettingsActivity
import com.teltario.soundrecorder.voip.settings.VoipSettingsActivity

class AsusSearchProvider : SearchIndexablesProvider() {
    /**
     * No setup is needed; returning true tells the framework the provider loaded.
     */
    override fun onCreate(): Boolean {
        return true
    }

    companion object {
        /**
         * Each array holds one descriptor with rank 1, pairing a preference XML with the activity
         * that hosts it and the app icon shown beside results.
         */
        private val MAIN_INDEXABLE_RES = buildList {
            add(SearchIndexableResource(
                1,
                R.xml.prefs_settings,
                SettingsActivity::class.java.name,
                R.mipmap.app_icon_release
            ))

        }.toTypedArray<SearchIndexableResource>()

        private val VOIP_INDEXABLE_RES = buildList {
            add(SearchIndexableResource(
                1,
                R.xml.pref_voip_settings,
                VoipSettingsActivity::class.java.name,
                R.mipmap.app_icon_release
            ))
        }.toTypedArray<SearchIndexableResource>()

        private val CALLRECORD_INDEXABLE_RES = buildList {
            add(SearchIndexableResource(
                1,
                R.xml.pref_callrecord_settings,
                CallrecordSettingsActivity::class.java.name,
                R.mipmap.app_icon_release
            ))
        }.toTypedArray<SearchIndexableResource>()
    }

    override fun queryXmlResources(projection: Array<out String>?): Cursor {
        // Columns follow INDEXABLES_XML_RES_COLUMNS, so addRows must fill values in that same
        // order.
        val cursor = MatrixCursor(SearchIndexablesContract.INDEXABLES_XML_RES_COLUMNS)
        addRows(MAIN_INDEXABLE_RES, cursor, "com.teltario.soundrecorder.action.SETTINGS")
        // Both groups share one cursor, and each row carries its own action, so a hit from main
        // settings fires the SETTINGS action and a hit from VoIP settings fires VOIP_SETTINGS.
        addRows(VOIP_INDEXABLE_RES, cursor, "com.teltario.soundrecorder.action.VOIP_SETTINGS")
        return cursor
    }

    private fun addRows(
        searchIndexableResources: Array<SearchIndexableResource>,
        cursor: MatrixCursor,
        action: String
    ) {
        // With no attached context there is no package name, so the whole group is skipped and the
        // cursor keeps only the rows added before.
        val packageName = context?.packageName ?: return
        for (searchIndexableResource in searchIndexableResources) {
            // Columns: rank, xml res id, class name, icon res id, intent action, target package, target class
            val values = arrayOfNulls<Any>(SearchIndexablesContract.INDEXABLES_XML_RES_COLUMNS.size)
            values[0] = searchIndexableResource.rank
            values[1] = searchIndexableResource.xmlResId
            values[2] = searchIndexableResource.className
            values[3] = searchIndexableResource.iconResId
            values[4] = action
            values[5] = packageName
            // The target class repeats className, so the intent built from this row names the same
            // activity that owns the XML.
            values[6] = searchIndexableResource.className
            cursor.addRow(values)
        }
    }

    override fun queryRawData(projection: Array<out String>?): Cursor {
        // No raw, non-XML entries are indexed, so only the column header is returned.
        return MatrixCursor(SearchIndexablesContract.INDEXABLES_RAW_COLUMNS)
    }

    private fun addNonIndexableKey(cursor: MatrixCursor, key: String) {
        // Only the first column, the key, is set; any other contract columns stay null.
        val ref = arrayOfNulls<Any>(SearchIndexablesContract.NON_INDEXABLES_KEYS_COLUMNS.size)
        ref[0] = key
        cursor.addRow(ref)
    }

    override fun queryNonIndexableKeys(projection: Array<out String>?): Cursor {
        val cursor = MatrixCursor(SearchIndexablesContract.NON_INDEXABLES_KEYS_COLUMNS)
        // Preferences with these six keys are left out of search on every device.
        addNonIndexableKey(cursor, "settings")
        addNonIndexableKey(cursor, "voip_pref_category_main")
        addNonIndexableKey(cursor, "voip_settings")
        addNonIndexableKey(cursor, "callrecord_settings")
        addNonIndexableKey(cursor, "ai_service_config_asr")
        addNonIndexableKey(cursor, "entry_callrecord_settings")

        // When SkuUtils.hasCloudAiFeature is false, four more AI service keys are hidden; when it
        // is true they stay searchable.
        if (!SkuUtils.hasCloudAiFeature) {
            addNonIndexableKey(cursor, "ai_service_config_category")
            addNonIndexableKey(cursor, "ai_service_config_summary")
            addNonIndexableKey(cursor, "ai_service_config_translation")
            addNonIndexableKey(cursor, "ai_service_config_points")
        }

        return cursor
    }
}
