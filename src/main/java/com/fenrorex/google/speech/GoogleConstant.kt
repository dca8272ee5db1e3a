package com.fenrorex.google.speech

object GoogleConstant {
    /** The OAuth scope of Google's Cloud APIs, Speech among them. */
    val SCOPE = listOf("https://www.googleapis.com/auth/cloud-platform")
}
