/*
 * Translates text with the Google Cloud Translate client, mapping the caller's numeric language
 * ids to Google codes through ConfigUtils. Construction sets the API key and builds the client on
 * a background thread, and each translation builds it again before use. Every result carries the
 * caller's session; 58001 marks an unmapped language and 59001 a failed request.
 */
package com.fenrorex.google.translate

import android.content.Context
import android.text.TextUtils
import com.fenrorex.device.KeyImpl
import com.fenrorex.universal.entity.translate.Result
import com.fenrorex.universal.entity.translate.TransResult
import com.fenrorex.universal.translate.ITranslate
import com.fenrorex.universal.utils.ConfigUtils
import com.google.cloud.translate.Translate
import com.google.cloud.translate.TranslateOptions
import com.google.cloud.translate.Translation

class GoogleTranslate(private val context: Context) : ITranslate {

    private var translate: Translate? = null

    init {
        val key = ConfigUtils.getKey(context, 1)?.translate?.key
                ?: KeyImpl.getGoogleTranslateKey()
        // The key is set before initService runs, because both the background thread and
        // doTranslate build the client after this line.
        System.setProperty("GOOGLE_API_KEY", key)
        Thread { initService() }.start()
    }

    private fun initService() {
        translate = TranslateOptions.getDefaultInstance().service
    }

    override fun translate(session: Int, query: String, fromId: Int, toId: Int): TransResult {
        val from = getGoogleLanguage(fromId)
        val to = getGoogleLanguage(toId)
        // TextUtils.isEmpty treats null as empty, so a missing mapping for either id takes the
        // 58001 branch.
        return (if (!TextUtils.isEmpty(from) && !TextUtils.isEmpty(to)) {
            doTranslate(query, from!!, to!!)
        } else {
            TransResult(session, from
                    ?: "", to ?: "", 58001)
        }).apply {
            // The session is set on both branches, including the doTranslate result, which is
            // built without one.
            this.session = session
        }
    }

    override fun retryCount(count: Int) {

    }

    override fun onDestroy() {

    }

    private fun doTranslate(query: String, from: String, to: String): TransResult {
        // The client is built synchronously so the request does not depend on the thread started
        // in init having finished.
        initService()
        try {
            val translation: Translation? = translate?.translate(
                    query,
                    Translate.TranslateOption.sourceLanguage(from),
                    Translate.TranslateOption.targetLanguage(to)
            )
            val result = Result(query, translation?.translatedText
                    ?: "")
            return TransResult(tlFrom = from, tlTo = to, errCode = 0, result = arrayOf(result))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return TransResult(errCode = 59001)
    }

    private fun getGoogleLanguage(id: Int): String? {
        return ConfigUtils.getLanguage(context, id)?.translate?.google
    }

}
