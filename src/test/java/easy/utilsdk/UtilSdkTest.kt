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
    fun start() {
        server.start()
        UtilSdk.setBaseUrl(server.url("/").toString())
    }

    @AfterTest
    fun stop() = server.shutdown()

    private fun reply(body: String, code: Int = 200) =
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    private fun assertRequest(method: String, path: String) = server.takeRequest().also {
        assertEquals(method, it.method)
        assertEquals(path, it.requestUrl!!.encodedPath)
    }

    @Test
    fun createShortLinkPostsTheEncodedUrl() {
        reply("""{"shortUrl": "http://s/1"}""")
        assertEquals("http://s/1", UtilSdk.createShortLink("https://a.org/p?q=1&r=a b"))
        val request = assertRequest("POST", "/s/create")
        assertEquals("https://a.org/p?q=1&r=a b", request.requestUrl!!.queryParameter("url"))
    }

    @Test
    fun clearCacheReturnsTheMessage() {
        reply("""{"message": "cleared"}""")
        assertEquals("cleared", UtilSdk.clearCache())
        assertRequest("GET", "/s/clearCache")
    }

    @Test
    fun getServerInfoDecodesAllFieldsAndMissingOnesToNull() {
        reply("""{"headers": {"A": "b"}, "clientIp": "1", "serverTime": "t", "hostname": "h"}""")
        assertEquals(
            UtilSdk.ServerInfoResponse(mapOf("A" to "b"), "1", "t", "h"),
            UtilSdk.getServerInfo()
        )
        assertRequest("GET", "/info")
        reply("""{"hostname": "h"}""")
        assertEquals(UtilSdk.ServerInfoResponse(null, null, null, "h"), UtilSdk.getServerInfo())
    }

    @Test
    fun badRepliesAreIOExceptions() {
        reply("""{"shortUrl": 5}""")
        assertFailsWith<IOException> { UtilSdk.createShortLink("u") }
        reply("""{"message": "m"}""", 500)
        assertFailsWith<IOException> { UtilSdk.clearCache() }
        reply("null")
        assertFailsWith<IOException> { UtilSdk.clearCache() }
        reply("null")
        assertFailsWith<IOException> { UtilSdk.getServerInfo() }
    }
}
