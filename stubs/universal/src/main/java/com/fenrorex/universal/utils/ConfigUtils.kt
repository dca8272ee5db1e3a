// Stand-in for the host app SDK's configuration: languages by id with each provider's codes
// (provider 1 Google, 11 Cloud Text-to-Speech), and keys per provider. The host writes it as
// host_config.json into the app's files directory; the default ships beside this class.
package com.fenrorex.universal.utils

import android.content.Context
import com.fenrorex.universal.entity.config.KeyValue
import com.fenrorex.universal.entity.config.ProviderKey
import com.fenrorex.universal.entity.language.LanguageISO
import java.io.File
import org.json.JSONObject

object ConfigUtils {
    const val FILE_NAME = "host_config.json"

    private fun config(context: Context): JSONObject {
        val file = File(context.filesDir, FILE_NAME)
        val text = if (file.exists()) file.readText()
        else ConfigUtils::class.java.getResourceAsStream(FILE_NAME)!!.reader().use { it.readText() }
        return JSONObject(text)
    }

    fun getKey(context: Context, provider: Int): ProviderKey? {
        val keys = config(context).optJSONObject("keys")?.optJSONObject(provider.toString()) ?: return null
        fun value(name: String) = keys.optString(name, "").takeIf { it.isNotEmpty() }?.let { KeyValue(it) }
        return ProviderKey(value("recognizer"), value("translate"))
    }

    fun getRecognizeISO(context: Context, provider: Int, languageId: Int) = iso(context, provider, languageId, "recognize")

    fun getSynthesisISO(context: Context, provider: Int, languageId: Int) = iso(context, provider, languageId, "synthesis")

    fun getTranslateISO(context: Context, provider: Int, languageId: Int) = iso(context, provider, languageId, "translate")

    private fun iso(context: Context, provider: Int, languageId: Int, use: String): LanguageISO? {
        val codes = config(context).optJSONObject("languages")?.optJSONObject(languageId.toString())
                ?.optJSONObject(provider.toString()) ?: return null
        return codes.optString(use, "").takeIf { it.isNotEmpty() }?.let { LanguageISO(it) }
    }
}
