// Stand-in for the device's key store: the Google Translate key that a device carries, taken
// from the environment here (empty where this machine has none set).
package com.fenrorex.device

object KeyImpl {
    fun getGoogleTranslateKey(): String = System.getenv("GOOGLE_TRANSLATE_KEY") ?: ""
}
