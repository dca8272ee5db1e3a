/*
 * Wraps the Google Cloud Translate client behind ITranslate. The constructor takes an API key from
 * config, falling back to KeyImpl, puts it in a system property, and builds the client on a
 * background thread. translate maps numeric language ids to codes and returns error 58001 when
 * either code is missing. Otherwise getTransResult rebuilds the client on the calling thread,
 * translates, and turns any exception into error 59001.
 */
package com.fenrorex.google.translate

import android.content.Context
import com.fenrorex.device.KeyImpl
import com.fenrorex.universal.entity.translate.Result
import com.fenrorex.universal.entity.translate.TransResult
import com.fenrorex.universal.translate.ITranslate
import com.fenrorex.universal.utils.ConfigUtils
import com.google.cloud.translate.Translate
import com.google.cloud.translate.TranslateOptions

class GoogleTranslate(private val mContext: Context): ITranslate {
    
    private var mTranslate: Translate? = null
    
    init {

        val key = ConfigUtils.getKey(mContext, 1)?.translate?.key
                ?: KeyImpl.getGoogleTranslateKey()
        // Set before initTranslate runs on either thread, so the default options are built after
        // the key is in place.
        System.setProperty("GOOGLE_API_KEY", key)
        
        Thread(Runnable { initTranslate() }).start()
        
    }
    
    private fun initTranslate() {
        mTranslate = TranslateOptions.getDefaultInstance().service
    }

    override fun retryCount(count: Int) {
    }
    
    override fun onDestroy() {
    
    }
    
    override fun translate(session: Int, query: String, fromId: Int, toId: Int): TransResult {
        val from = getLanguage(fromId)
        val to = getLanguage(toId)
        // 没有对应的语言编码时返回错误码
        val result = if (from.isNullOrEmpty() || to.isNullOrEmpty()) {
            TransResult(session, from ?: "", to ?: "", 58001)
        } else {
            getTransResult(query, from, to)
        }
        // Stamped here so error results, which carry no session, still carry the caller's session.
        result.session = session
        return result
    }
    
    /**
     * 执行翻译并封装结果
     */
    private fun getTransResult(query: String, from: String, to: String): TransResult {
        // Assigned on the calling thread as well, so mTranslate is set even if the background
        // thread has not finished yet.
        initTranslate()
        return try {
        val result = mTranslate?.translate(query, Translate.TranslateOption.sourceLanguage(from), Translate.TranslateOption.targetLanguage(to))
        val res =Result(query, result?.translatedText ?: "")
        TransResult(from = from, to = to, errorCode = 0, result = arrayOf(res))
        }catch (e: Exception){
            e.printStackTrace()
            TransResult(errorCode = 59001)
        }
    }
    
    /**
     * 获取SDK对应的语言编码
     */
    private fun getLanguage(dosLanguageId: Int): String? {
        val languageISO = ConfigUtils.getTranslateISO(mContext, 1, dosLanguageId)
        return languageISO?.language
    }
}
