/*
 * These tests run UtilSdk's calls against a local MockWebServer. Each test queues a canned reply,
 * makes the call, and then checks both the decoded result and the request the SDK sent. Before
 * each test, setBaseUrl points UtilSdk at this server, so the SDK's global base URL is reset every
 * time. Replies are served in the order they were queued, one per call.
 */
package easy.utilsdk

import java.io.IOException
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

class UtilSdkTest {
    private val server = MockWebServer()

    @BeforeTest
    fun start() = UtilSdk.setBaseUrl(server.url("/").toString())

    @AfterTest
    fun stop() = server.shutdown()

    private fun reply(body: String, code: Int = 200) =
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun createShortLinkPostsTheEncodedUrl() {
        reply("""{"shortUrl": "http://s/1"}""")
        // The URL contains '?', '&' and a space, so it only survives intact if the SDK encodes it
        // as a single query value; queryParameter decodes it back for the comparison.
        val url = "https://a.org/p?q=1&r=a b"
        assertEquals("http://s/1", UtilSdk.createShortLink(url))
        val request = server.takeRequest()
        assertEquals("POST /s/create", "${request.method} ${request.requestUrl!!.encodedPath}")
        assertEquals(url, request.requestUrl!!.queryParameter("url"))
    }

    @Test
    fun clearCacheReturnsTheMessage() {
        reply("""{"message": "cleared"}""")
        assertEquals("cleared", UtilSdk.clearCache())
        // requestLine looks like "GET /s/clearCache HTTP/1.1"; cutting at the last space drops the
        // protocol version.
        assertEquals("GET /s/clearCache", server.takeRequest().requestLine.substringBeforeLast(" "))
    }

    @Test
    fun getServerInfoDecodesAllFieldsAndMissingOnesToNull() {
        reply("""{"headers": {"A": "b"}, "clientIp": "1", "serverTime": "t", "hostname": "h"}""")
        val info = UtilSdk.ServerInfoResponse(mapOf("A" to "b"), "1", "t", "h")
        assertEquals(info, UtilSdk.getServerInfo())
        assertEquals("GET /info", server.takeRequest().requestLine.substringBeforeLast(" "))
        // This second reply leaves out three fields, which must decode to null rather than fail.
        reply("""{"hostname": "h"}""")
        assertEquals(UtilSdk.ServerInfoResponse(null, null, null, "h"), UtilSdk.getServerInfo())
    }

    @Test
    fun badRepliesAreIOExceptions() {
        // A number where a string belongs, a 500 status and a literal null body must each come out
        // as IOException.
        reply("""{"shortUrl": 5}""")
        assertFailsWith<IOException> { UtilSdk.createShortLink("u") }
        reply("""{"message": "m"}""", 500)
        assertFailsWith<IOException> { UtilSdk.clearCache() }
        reply("null")
        assertFailsWith<IOException> { UtilSdk.clearCache() }
    }
}
