/*
 * Translates text through the Google Cloud Translate client, using an API key from config (or the
 * KeyImpl fallback) and language codes looked up by numeric id. Construction stores the key as a
 * system property and builds the client on a background thread. Each translation rebuilds the
 * client before use. Missing language codes give code 58001; client exceptions give 59001 and are
 * reported to ExceptionManage.
 */
package com.fenrorex.google.translate

import android.content.Context
import android.text.TextUtils
import com.fenrorex.device.KeyImpl
import com.fenrorex.universal.entity.logger.ExceptionBody
import com.fenrorex.universal.entity.translate.Result
import com.fenrorex.universal.entity.translate.TransResult
import com.fenrorex.universal.logger.ExceptionManage
import com.fenrorex.universal.translate.ITranslate
import com.fenrorex.universal.utils.ConfigUtils
import com.google.cloud.translate.Translate
import com.google.cloud.translate.Translate.TranslateOption
import com.google.cloud.translate.TranslateOptions

class GoogleTranslate(private val context: Context) : ITranslate {
    private var translateClient: Translate? = null

    init {
        val key = ConfigUtils.getKey(context, 1)
        val keyValue = key?.translate?.key ?: KeyImpl.getGoogleTranslateKey()
        // Set before either initService call, because both build the client from default options.
        System.setProperty("GOOGLE_API_KEY", keyValue)
        Thread {
            initService()
        }.start()
    }

    private fun initService() {
        translateClient = TranslateOptions.getDefaultInstance().service
    }

    override fun translate(session: Int, query: String, fromId: Int, toId: Int): TransResult {
        val fromLanguage = getLanguage(fromId)
        val toLanguage = getLanguage(toId)

        val result = if (TextUtils.isEmpty(fromLanguage) || TextUtils.isEmpty(toLanguage)) {
            TransResult(session, fromLanguage ?: "", toLanguage ?: "", 58001)
        } else {
            // Both assertions hold here: TextUtils.isEmpty is true for null, so reaching this
            // branch means neither code is null.
            translateText(query, fromLanguage!!, toLanguage!!)
        }
        // translateText has no session parameter, so the session is stamped here for both
        // branches.
        result.session = session
        return result
    }

    private fun translateText(query: String, from: String, to: String): TransResult {
        // The client is built synchronously here, so a call made before the init thread finishes
        // does not find it null.
        initService()
        return try {
            val translation = translateClient?.translate(query,
                    TranslateOption.sourceLanguage(from),
                    TranslateOption.targetLanguage(to))
            // A null client or translation still yields code 0, with empty translated text.
            val translateText = translation?.translatedText ?: ""
            // The language codes go in originText and translateText, while the query and its
            // translation go in the Result.
            TransResult(originText = from,
                    translateText = to,
                    code = 0,
                    translateResults = arrayOf(Result(query, translateText))
            )
        } catch (e: Exception) {
            e.printStackTrace()
            val result = TransResult(code = 59001)
            val body = ExceptionBody()
            body.modules = 3
            body.detail = "Provider 1 language $from - $to, translate exception : ${e.message}"
            ExceptionManage.putException(body)
            result
        }
    }

    fun retryCount(count: Int) {
    }

    private fun getLanguage(id: Int): String? {
        // Provider 1, as in the key lookup. This returns null when config has no mapping for the
        // id.
        return ConfigUtils.getTranslateISO(context, 1, id)?.language
    }

    fun onDestroy() {
    }
}
