/*
 * Writes a sort setting through the application's getSetting accessor and reads it back with a
 * separately built PrefSettingsProvider for the same key, so both must reach one stored value.
 */
package com.teltario.soundrecorder.repository.settings

import com.teltario.soundrecorder.common.utils.SortType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun aWrittenSettingReadsBackThroughANewProvider() {
        RuntimeEnvironment.getApplication().getSetting(Settings.SortTypeGeneral).put(SortType.NAME)
        assertEquals(SortType.NAME, PrefSettingsProvider(Settings.SortTypeGeneral).get())
    }
}
