package com.briravio.chipper.net

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * The phone's link to the laptop's HTTP API.  The session cookie is kept in [Prefs]
 * and carried on every request by OkHttp.
 */
class Api(val prefs: Prefs) {

    /**
     * Only the value is stored, so the cookie is rebuilt on each request for that request's host
     * with path "/".
     */
    private val jar = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // Other cookies in the response are dropped, and so are expiry and other attributes.
            cookies.find { it.name == "chipper_auth" }?.let { prefs.cookie = it.value }
        }
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val v = prefs.cookie
            // An empty stored value means no session, so nothing is sent.
            if (v.isEmpty()) return emptyList()
            return listOf(
                Cookie.Builder().name("chipper_auth").value(v)
                    .hostOnlyDomain(url.host).path("/").build()
            )
        }
    }

    /** Default client with long timeouts. */
    val http: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(jar)
        .followRedirects(false)   // a successful /login redirects; we read it, not chase it
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Short-timeout twin for reachability probes. */
    val quick: OkHttpClient = http.newBuilder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    val base: String get() = prefs.base

    fun url(path: String): String = base + if (path.startsWith("/")) path else "/$path"

    /** The raw `Cookie:` header value, or empty when there is no session. */
    fun cookieHeader(): String =
        if (prefs.cookie.isEmpty()) "" else "chipper_auth=${prefs.cookie}"

    /** Does this URL actually talk like a Chipper server? */
    suspend fun alive(base: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // This probes the given base, not the one in prefs, and needs the body to be exactly
            // "ok" once trimmed.
            quick.newCall(Request.Builder().url("$base/healthz").build())
                .execute().use { it.isSuccessful && it.body?.string()?.trim() == "ok" }
        } catch (e: Exception) { false }
    }

    /** Do we currently hold a valid session? Cheapest way: ask for state. */
    suspend fun signedIn(): Boolean = withContext(Dispatchers.IO) {
        if (prefs.cookie.isEmpty()) return@withContext false
        try {
            // Redirects are not followed, so only a plain 200 counts as signed in.
            http.newCall(Request.Builder().url(url("/api/state")).build())
                .execute().use { it.code == 200 }
        } catch (e: Exception) { false }
    }

    /**
     * Sign in with the password.  On success the cookie is in [prefs].  On failure
     * we map the server's answer to words a person understands.
     * Returns null on success, otherwise a short human message.
     */
    suspend fun login(password: String): String? = withContext(Dispatchers.IO) {
        // Clearing the cookie first means the check below only passes if this response set a fresh
        // cookie, and the login request carries no old session.
        prefs.cookie = ""
        try {
            val body = FormBody.Builder().add("password", password).build()
            http.newCall(Request.Builder().url(url("/login")).post(body).build())
                .execute().use { r ->
                    // Success is a redirect that also set the cookie.  followRedirects is off,
                    // so the redirect is read here; anything else is a refusal.
                    return@withContext when {
                        // A redirect without a new cookie is not a success and falls through to
                        // the code-only message.
                        r.code in 300..399 && prefs.cookie.isNotEmpty() -> null
                        r.code == 429 -> "Too many wrong tries. Locked for 15 minutes."
                        r.code == 401 -> "Wrong password."
                        else -> "Could not sign in (${r.code})."
                    }
                }
        } catch (e: Exception) {
            return@withContext "Could not reach your laptop: ${e.message}"
        }
    }

    // ── JSON plumbing ────────────────────────────────────────────────────────

    // Lets callers that make their own requests read a body the same way every
    // other call does.
    fun parseBody(code: Int, text: String): JSONObject = parse(code, text)

    /** Surface a friendly error, or return the parsed JSON for a good answer. */
    private fun parse(code: Int, text: String): JSONObject {
        // 401 is checked before parsing, so a signed-out answer gives the same message whatever
        // its body holds.
        if (code == 401) throw ApiError("Signed out. Connect again.", 401)
        val j = try { JSONObject(text) } catch (e: Exception) {
            throw ApiError("Unexpected answer from the laptop ($code)", code)
        }
        // A missing "ok" counts as failure; apart from 401, the status code never decides success
        // here.
        if (!j.optBoolean("ok", false)) {
            throw ApiError(j.optString("error", "Something went wrong"), code)
        }
        return j
    }

    suspend fun get(path: String): JSONObject = withContext(Dispatchers.IO) {
        // A missing body becomes empty text, which fails to parse and becomes an ApiError carrying
        // the code.
        http.newCall(Request.Builder().url(url(path)).build()).execute()
            .use { parse(it.code, it.body?.string() ?: "") }
    }

    suspend fun post(path: String, body: JSONObject = JSONObject()): JSONObject =
        withContext(Dispatchers.IO) {
            val rb = body.toString()
                .toRequestBody("application/json".toMediaType())
            http.newCall(Request.Builder().url(url(path)).post(rb).build()).execute()
                .use { parse(it.code, it.body?.string() ?: "") }
        }

    suspend fun delete(path: String): JSONObject = withContext(Dispatchers.IO) {
        http.newCall(Request.Builder().url(url(path)).delete().build()).execute()
            .use { parse(it.code, it.body?.string() ?: "") }
    }

    /** Multipart upload of a single file. */
    suspend fun upload(path: String, file: File, field: String = "file",
                       mime: String = "application/octet-stream"): JSONObject =
        withContext(Dispatchers.IO) {
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(field, file.name,
                    file.asRequestBody(mime.toMediaType()))
                .build()
            http.newCall(Request.Builder().url(url(path)).post(body).build()).execute()
                .use { parse(it.code, it.body?.string() ?: "") }
        }

    /** Stream a file endpoint to a local file. */
    suspend fun download(path: String, out: File): File = withContext(Dispatchers.IO) {
        // This bypasses parse, so any non-2xx code, 401 included, gives "Download failed (code)".
        http.newCall(Request.Builder().url(url(path)).build()).execute().use { r ->
            if (!r.isSuccessful) throw ApiError("Download failed (${r.code})", r.code)
            out.parentFile?.mkdirs()
            // The body is copied as a stream, and an existing file at out is overwritten.
            FileOutputStream(out).use { r.body!!.byteStream().copyTo(it) }
        }
        out
    }
}

/** Convenience: collect a JSONArray's objects into a list. */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
@JvmName("objectsOf") fun objects(a: JSONArray): List<JSONObject> = a.objects()
fun JSONArray.strings(): List<String> = (0 until length()).map { optString(it) }
