/*
 * Obtains a Google access token from a configured key or a bundled credential resource, and builds
 * a gRPC Speech stub over OkHttp whose interceptor adds the credential's auth headers to every
 * call. One process-wide instance keeps the token, its local deadline and the stub; callers fetch
 * the stub either blocking or with a background refresh. A refresh runs when no token or stub
 * exists, the local deadline has passed, or the token is within ten minutes of expiry. A screen-on
 * broadcast also triggers this check, so a stale token is refreshed after the device wakes.
 */
package com.fenrorex.google.speech

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.text.TextUtils

import com.google.cloud.speech.v1.SpeechGrpc
import com.fenrorex.logger.Logger
import com.fenrorex.universal.utils.ConfigUtils
import com.google.auth.oauth2.AccessToken
import com.google.auth.oauth2.GoogleCredentials

import io.grpc.CallOptions
import io.grpc.Channel
import io.grpc.ClientCall
import io.grpc.ClientInterceptor
import io.grpc.ClientInterceptors
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import io.grpc.Status
import io.grpc.StatusException
import io.grpc.internal.DnsNameResolverProvider
import io.grpc.okhttp.OkHttpChannelProvider

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.net.URI
import java.net.URISyntaxException
import java.util.concurrent.atomic.AtomicBoolean

class GoogleToken private constructor(context: Context) {
    // Volatile: a background refresh writes these while callers read them under the lock
    @Volatile private var speechApi: SpeechGrpc.SpeechStub? = null
    /**
     * Deadline on the SystemClock.uptimeMillis clock; the initial 0 makes isExpiration true on
     * first use.
     */
    @Volatile private var tokenExpiration: Long = 0
    @Volatile private var speechToken: String? = null
    private var contextRef: WeakReference<Context?>
    private val mReceiver: BroadcastReceiver
    /**
     * True while a refresh is in progress; at most one refresh runs at a time.
     */
    private val isRunning: AtomicBoolean
    /**
     * Built from the latest access token; isTokenExpiration reads its expiry on the wall clock.
     */
    @Volatile private var mCredentials:GoogleCredentials?=null

    private fun registerReceiver() {
        contextRef.get()?.run {
            registerReceiver(mReceiver, IntentFilter(Intent.ACTION_SCREEN_ON))
        }
    }

    private fun unregisterReceiver() {
        try {
            // Uses the weakly held context; if it has been collected, nothing is unregistered.
            contextRef.get()?.run {
                unregisterReceiver(mReceiver)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun destroy() {
        unregisterReceiver()
    }

    init {
        contextRef = WeakReference(context)
        isRunning = AtomicBoolean(false)
        // Any screen-on event runs getSpeechApi, which starts a background refresh only if
        // isExpiration reports the token stale.
        mReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (Intent.ACTION_SCREEN_ON == intent.action) {
                    getSpeechApi()
                }
            }
        }
        registerReceiver()
    }

    @Synchronized
    fun getSpeechApiSynch(forceFlush: Boolean =false):SpeechGrpc.SpeechStub?{
        // Blocks the caller for the whole refresh while holding this instance's lock.
        if(forceFlush || isExpiration()){
            synchGetToken()
        }
        return speechApi
    }

    @Synchronized
    fun getSpeechApiSynch():SpeechGrpc.SpeechStub?{
        return getSpeechApiSynch(false)
    }

    @Synchronized
    fun getSpeechApi(): SpeechGrpc.SpeechStub? {
        return getSpeechApi(false)
    }

    @Synchronized
    fun getSpeechApi(forceFlush: Boolean = false): SpeechGrpc.SpeechStub? {
        if (forceFlush || isExpiration()) {
            asynchGetToken()
        }
        return speechApi
    }

    private fun asynchGetToken(){
        Thread{
            synchGetToken()
        }.start()
    }

    /**
     * Runs on the caller's thread or the thread from asynchGetToken, without the instance lock;
     * isRunning keeps refreshes from overlapping.
     */
    private fun synchGetToken() {

        // Another refresh is in progress: wait for it to finish (bounded), then return
        if(!isRunning.compareAndSet(false, true)) {
            // Polls up to 100 times at 50 ms, about 5 s, then returns whether or not the other
            // refresh has finished.
            var count = 100
            while (isRunning.get()) {
                if(count-- <=0) {
                    break
                }
                sleep(50)
            }
            return
        }

        // On failure the token is null, so the previous token, deadline and stub stay in place and
        // only isRunning is reset.
        val token = getSpeechToken()
        if (token != null) {
            speechToken = token.tokenValue
            tokenExpiration = getExpirationTime(token.expirationTime.time)

            // The channel below is created again on each successful refresh, and the new stub
            // replaces the old one.
            mCredentials = GoogleCredentials(token).createScoped(GoogleConstant.SCOPE)
            val channel = OkHttpChannelProvider()
                .builderForAddress("speech.googleapis.com", 443)
                .nameResolverFactory(DnsNameResolverProvider())
                .intercept(GCInterceptor(
                        mCredentials ?: throw NullPointerException()
                ))
                .build()
            speechApi = SpeechGrpc.newStub(channel)
        }
        isRunning.set(false)
    }

    /**
     * Adds the credential's request metadata as headers to each call, rebuilding the header set
     * only when that metadata changes.
     */
    private class GCInterceptor(private val mCredentials: GoogleCredentials) : ClientInterceptor {
        private var mCached: Metadata? = null
        private var mLastMetadata: Map<String, List<String>>? = null

        /**
         * The forwarding call is created eagerly; the headers are added at start, when the service
         * URI is known.
         */
        override fun <ReqT, RespT> interceptCall(method: MethodDescriptor<ReqT, RespT>?, callOptions: CallOptions?, next: Channel?): ClientCall<ReqT, RespT> {
            return object : ClientInterceptors.CheckedForwardingClientCall<ReqT, RespT>(next?.newCall(method, callOptions)) {
                @Throws(StatusException::class)
                override fun checkedStart(responseListener: ClientCall.Listener<RespT>, headers: Metadata) {
                    if(next  == null || method == null){
                        return
                    }
                    val uri = serviceUri(next, method)
                    // The lock keeps mLastMetadata and mCached consistent when several calls start
                    // at once.
                    synchronized(this@GCInterceptor) {
                        val latestMetadata = getRequestMetadata(uri)
                        if (mLastMetadata == null || mLastMetadata != latestMetadata) {
                            mLastMetadata = latestMetadata
                            mCached = toHeaders(mLastMetadata)
                        }

                        headers.merge(mCached)
                        delegate().start(responseListener, headers)
                    }
                }
            }
        }

        /**
         * Generate a JWT-specific service URI. The URI is simply an identifier with enough
         * information for a service to know that the JWT was intended for it. The URI will
         * commonly be verified with a simple string equality check.
         */
        @Throws(StatusException::class)
        private fun serviceUri(channel: Channel, method: MethodDescriptor<*, *>): URI {
            // A channel with no authority fails the call with UNAUTHENTICATED.
            val authority = channel.authority() ?: throw Status.UNAUTHENTICATED.withDescription("Channel has no authority").asException()
            // Always use HTTPS, by definition.
            val scheme = "https"
            val defaultPort = 443
            // A method named pkg.Service/Call gives the path /pkg.Service.
            val path = "/" + MethodDescriptor.extractFullServiceName(method.fullMethodName)
            var uri: URI
            try {
                uri = URI(scheme, "172.217.25.10:443", path, null, null)
                // The default port must not be present. Alternative ports should be present.
                if (uri.port == defaultPort) {
                    // Port 443 equals the default, so it is removed and the URI has no port.
                    uri = removePort(uri)
                }
                Logger.i("uri : $uri, path = $path, authority: $authority")
            } catch (e: URISyntaxException) {
                throw Status.UNAUTHENTICATED.withDescription("Unable to construct service URI for auth").withCause(e).asException()
            }

            return uri
        }

        @Throws(URISyntaxException::class)
        private fun removePort(uri: URI): URI {
            return URI(uri.scheme,
                uri.userInfo, uri.host, -1 /* port */,
                uri.path, uri.query, uri.fragment)
        }

        @Throws(StatusException::class)
        private fun getRequestMetadata(uri: URI): Map<String, List<String>> {
            try {
                return mCredentials.getRequestMetadata(uri)
            } catch (e: IOException) {
                // Token retrieval I/O failures become an UNAUTHENTICATED status for the call.
                throw Status.UNAUTHENTICATED.withCause(e).asException()
            }

        }

        /**
         * Each value in a key's list becomes a separate header entry under that key; a null map
         * gives empty headers.
         */
        private fun toHeaders(metadata: Map<String, List<String>>?): Metadata {
            val headers = Metadata()
            if (metadata != null) {
                for (key in metadata.keys) {
                    val headerKey = Metadata.Key.of(key, Metadata.ASCII_STRING_MARSHALLER)
                    val headerValue = metadata[key]
                    if (headerValue != null) {
                        for (value in headerValue) {
                            headers.put(headerKey, value)
                        }
                    }
                }
            }
            return headers
        }
    }

    private fun sleep(i: Long) {
        try {
            Thread.sleep(i)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

    }

    /**
     * Returns null if no context, key or resource can be read, or on any IOException; the stream
     * is always closed.
     */
    private fun getSpeechToken(): AccessToken? {
        var stream: InputStream? = null
        var token: AccessToken? = null
        try {
            var keyStr : String?= null
            contextRef.get()?.let {
                keyStr = ConfigUtils.getKey(it, 1)?.recognizer?.key
            }

            // The configured key text is used as the credential stream; only when it is empty or
            // missing does the bundled R.raw.credential resource serve as the fallback.
            if(!TextUtils.isEmpty(keyStr)) {
                stream = keyStr?.toByteArray()?.let { ByteArrayInputStream(it) }
            }
            if (stream == null) {
                stream = contextRef.get()?.resources?.openRawResource(R.raw.credential)
            }
            if(stream!= null) {
                val credentials = GoogleCredentials.fromStream(stream).createScoped(GoogleConstant.SCOPE)

                // Performs a network request for a new token on the current thread.
                token = credentials.refreshAccessToken()
                Logger.i("token : ${token.expirationTime}")
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Logger.e("Failed to obtain access token.")
        } finally {
            stream?.run {
                try {
                    close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        return token
    }

    private fun isExpiration(): Boolean {
        // Any single condition forces a refresh: no token, no stub, the local deadline reached, or
        // too little time left on the token.
        return TextUtils.isEmpty(speechToken) || speechApi == null || ((SystemClock.uptimeMillis() - tokenExpiration) >= 0) || isTokenExpiration()
    }

    private fun isTokenExpiration(): Boolean {
        val time:Long = mCredentials?.accessToken?.expirationTime?.time ?:0
        val remaining = time - System.currentTimeMillis()
        // For example, a token expiring in 9 minutes gives 540000 ms, which is at most 600000, so
        // it counts as expired.
        return remaining <= 1000 * 60 *10
    }

    /**
     * Turns an absolute wall-clock expiry into an uptime deadline 20 minutes early, with at least
     * 1 minute from now. A 60-minute token gives 3600000 - 1200000 = 2400000 ms, or uptime + 40
     * min. A 15-minute token gives -300000 ms, which becomes 60000 ms.
     */
    private fun getExpirationTime(expirationTime: Long): Long {
        var remaining = expirationTime - System.currentTimeMillis()
        remaining -= 1000 * 60 * 20
        if (remaining < 1000 * 60) {
            remaining = 1000 * 60
        }
        return SystemClock.uptimeMillis() + remaining
    }

    companion object {

        @Volatile
        private var instance: GoogleToken? = null

        /**
         * Double-checked locking; only the first call's context is stored, weakly, and contexts
         * passed later are ignored.
         */
        fun getInstance(context: Context): GoogleToken {
            if (instance == null) {
                synchronized(GoogleToken::class) {
                    if (instance == null) {
                        instance = GoogleToken(context)
                    }
                }
            }
            return instance!!
        }
    }
}
