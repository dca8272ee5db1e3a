// Stand-in for the host app SDK's language entities.
package com.fenrorex.universal.entity.language

/** A provider's code for one language, e.g. "en-US". */
data class LanguageISO(val language: String?)

/** A language of the host, by its id, with the code that recognition uses. */
data class Language(val id: Int, val recognition: LanguageISO)
