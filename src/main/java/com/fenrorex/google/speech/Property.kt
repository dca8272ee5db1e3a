/*
 * Groups the context, language and speech-client settings into one immutable value with generated
 * equals and copy.
 */
package com.fenrorex.google.speech

import android.content.Context
import com.fenrorex.universal.entity.language.Language
import com.google.cloud.speech.v1.SpeechClient

/**
 * filePath defaults to null, but speechApi has no default, so callers must pass it even when null.
 */
data class Property(val context: Context,val session:Int, val language: Language,
                    val interimResult:Boolean, val filePath:String? = null, val speechApi:SpeechClient?)
