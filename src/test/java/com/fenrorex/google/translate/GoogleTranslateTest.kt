/*
 * Calls GoogleTranslate.translate and checks the result's code and session for a success, for a
 * target language with no Google code and for a failing service. On success, originText and
 * translateText carry the source and target language codes rather than text, and the translation
 * itself is in translateResults. The first and third tests first write a configuration with a
 * translate key for provider 1. The third also looks for the failure message in Robolectric's
 * captured log.
 */
package com.fenrorex.google.translate

import com.fenrorex.google.speech.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GoogleTranslateTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun translatesThroughGoogle() {
        TestHost.configure(context, translateKey = "host-translate-key")
        val result = GoogleTranslate(context).translate(7, "Good morning", 1, 2)
        assertEquals(0, result.code)
        assertEquals(7, result.session)
        assertEquals("en", result.originText)
        assertEquals("es", result.translateText)
        assertEquals("Buenos días", result.translateResults!![0].text)
    }

    @Test
    fun languageWithoutGoogleCodeIs58001() {
        val result = GoogleTranslate(context).translate(8, "Good morning", 1, 99)
        assertEquals(58001, result.code)
        assertEquals(8, result.session)
    }

    @Test
    fun failingServiceIs59001AndReported() {
        TestHost.configure(context, translateKey = "host-translate-key")
        val result = GoogleTranslate(context).translate(9, "Good morning", 1, TestHost.CHINESE_ID)
        assertEquals(59001, result.code)
        assertEquals(9, result.session)
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("Provider 1 language en - zh-CN, translate exception") })
    }
}
