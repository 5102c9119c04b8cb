package easy.utilsdk

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object UtilSdk {
    // Allow consumer to override the endpoint
    @Volatile
    private var baseUrl: String = "https://api.example"

    /** Call this if you want to point at a different server */
    fun setBaseUrl(url: String) {
        baseUrl = url.trimEnd('/')
    }

    private val client: OkHttpClient = OkHttpClient()
    /**
     * addLast keeps Moshi's built-in adapters ahead of the reflective Kotlin adapter.
     */
    private val moshi: Moshi = Moshi.Builder()
        .addLast(KotlinJsonAdapterFactory())
        .build()

    /**
     * Generate a short link for [url]. Throws IOException on network or parse failure.
     */
    fun createShortLink(url: String): String? =
        "$baseUrl/s/create".toHttpUrlOrNull()!!
            .newBuilder()
            .addQueryParameter("url", url)
            .build()
            .let { httpUrl ->
                val request = Request.Builder()
                    .url(httpUrl)
                    .post(ByteArray(0).toRequestBody(null))
                    .build()
                // A missing or non-string shortUrl is reported as an IOException, the same as a
                // network failure.
                decodeJsonToMap(executeRequest(request))
                    .let { it["shortUrl"] as? String
                        ?: throw IOException("Missing 'shortUrl' field")
                    }
            }

    /** Asks the server to clear its cache; returns the server's message */
    fun clearCache(): String {
        val request = Request.Builder()
            .url("$baseUrl/s/clearCache")
            .get()
            .build()
        return decodeJsonToMap(executeRequest(request))
            .let { it["message"] as? String
                ?: throw IOException("Missing 'message' field")
            }
    }

    /**
     * All fields are nullable, so fields absent from the /info reply decode to null instead of
     * failing the whole parse.
     */
    data class ServerInfoResponse(
        val headers: Map<String, String>?,
        val clientIp: String?,
        val serverTime: String?,
        val hostname: String?
    )

    /** Returns the server's /info fields */
    fun getServerInfo(): ServerInfoResponse {
        val request = Request.Builder()
            .url("$baseUrl/info")
            .get()
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful)
                throw IOException("Unexpected HTTP ${response.code}")
            val adapter = moshi.adapter(ServerInfoResponse::class.java)
            return adapter.fromJson(response.body!!.string())
                ?: throw IOException("Malformed JSON response")
        }
    }

    /** Executes an HTTP request and returns the body as a String */
    private fun executeRequest(request: Request): String {
        // use closes the response even when the status check throws.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful)
                throw IOException("Unexpected HTTP ${response.code}")
            return response.body!!.string()
        }
    }

    /** Internal helper – parses a JSON string into a value of type T */
    private inline fun <reified T : Any> decodeJson(json: String): T =
        moshi.adapter(T::class.java).fromJson(json)
            ?: throw IOException("Malformed JSON")

    /**
     * Decodes any JSON object into a loosely typed map; a literal JSON null decodes to null and is
     * reported as an IOException.
     */
    private fun decodeJsonToMap(json: String): Map<String, Any?> =
        moshi.adapter<Map<String, Any?>>(
            Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
        ).fromJson(json) ?: throw IOException("Malformed JSON")
}
