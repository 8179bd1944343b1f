/*
 * Checks the request path end to end against a MockWebServer. Each test queues canned replies, and
 * call builds a definition and a ResponseHandler that record every callback, adds the request, and
 * pumps the main looper until Volley reports it finished. The assertions cover the posted URL,
 * body and headers, how success, failure codes and broken exchanges reach the handlers,
 * cancellation, and the one log line written per exchange.
 */
package net.ellazo

import android.os.Looper
import com.android.volley.RequestQueue.RequestEvent
import com.huike.nova.sdk.model.domain.request.NovaSdkPublicRequest
import config.ApiConfig
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import util.ApiLogger
import util.AppContext
import java.lang.reflect.Type

@RunWith(RobolectricTestRunner::class)
class ApiCallerTest {
    data class Item(val name: String, val count: Int) : NovaSdkPublicRequest()

    private val server = MockWebServer()
    /**
     * It is lazy so the queue is built on first use, after setUp has run, not when JUnit
     * constructs the test instance.
     */
    private val queue by lazy { RequestQueueFactory()() }
    /**
     * All calls in one test share this list, so call returns every event so far; the
     * failed-exchange test checks four calls in one list.
     */
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        AppContext.init(RuntimeEnvironment.getApplication())
        server.start()
        // This base URL carries a path of its own, yet the first test expects the relative
        // api/item to arrive as /api/item, so that path is not kept.
        ApiConfig.use(ApiConfig(server.url("/base/path").toString()))
    }

    @After
    fun tearDown() {
        queue.stop()
        server.shutdown()
    }

    /**
     * For example, envelope("E1") gives {"code":"E1","message":"msg E1","data":null}.
     */
    private fun envelope(code: String, data: String = "null") =
        MockResponse().setBody("""{"code":"$code","message":"msg $code","data":$data}""")

    private fun call(
        path: String = "api/item",
        request: NovaSdkPublicRequest? = Item("a", 2),
        withErrorHandler: Boolean = true,
        cancelTag: String? = null
    ): List<String> {
        val definition = object : ApiDefinition<Item, Item> {
            override fun path() = path
            override fun responseType(): Type = Item::class.java
        }
        val handler = ResponseHandler<Item>(
            { events += "success $it" },
            if (withErrorHandler) { code, message -> events += "error $code $message" } else null,
            { events += "start" },
            { events += "finish" }
        )
        var done = false
        // It waits on Volley's REQUEST_FINISHED event rather than the finish callback, since a
        // cancelled request ends without calling finish.
        queue.addRequestEventListener { _, event -> if (event == RequestEvent.REQUEST_FINISHED) done = true }
        queue.add(ApiCaller(definition, cancelTag).buildRequest(handler, request))
        // Cancelling straight after add drops the delivery: start is already recorded, but success
        // and finish never are.
        if (cancelTag != null) queue.cancelAll(cancelTag)
        val deadline = System.currentTimeMillis() + 10_000
        while (!done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return events
    }

    @Test
    fun typedCallPostsSignedJsonAndDeliversTheDataAsTheDefinitionsType() {
        server.enqueue(envelope("0", """{"name":"b","count":3}"""))
        assertEquals(listOf("start", "success Item(name=b, count=3)", "finish"), call())
        val posted = server.takeRequest()
        assertEquals("/api/item", posted.path)
        assertEquals("""{"name":"a","count":2}""", posted.body.readUtf8())
        assertEquals("application/json;charset=utf-8", posted.getHeader("Content-Type"))
        assertTrue(posted.headers.names().containsAll(listOf("timestamp", "sign")))
    }

    @Test
    fun absoluteUrlPassesUnchangedAndNoRequestObjectPostsAnEmptyObject() {
        server.enqueue(envelope("0"))
        // An absolute URL keeps its own path and query, and a null request still posts {}.
        call(server.url("/other?x=1").toString(), null)
        val posted = server.takeRequest()
        assertEquals("/other?x=1", posted.path)
        assertEquals("{}", posted.body.readUtf8())
    }

    @Test
    fun failureCodeReachesTheErrorHandlerOrAToast() {
        server.enqueue(envelope("E1"))
        assertEquals(listOf("start", "error E1 msg E1", "finish"), call())
        server.enqueue(envelope("E2"))
        // With no error handler, the envelope's message becomes a toast.
        call(withErrorHandler = false)
        assertEquals("msg E2", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failedExchangesReachTheErrorHandlerWithTheirOwnMessage() {
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse().setResponseCode(500))
        // A 200 with an empty body is the third case; each failure carries code -9999 and its own
        // fixed message.
        server.enqueue(MockResponse())
        call()
        call()
        call()
        // Started and then shut down, this server leaves a URL where connecting fails.
        val down = MockWebServer().apply { start(); shutdown() }
        call(down.url("/api/item").toString())
        assertEquals(
            listOf(
                "start", "error -9999 客户端网络错误，请检查网络连接", "finish",
                "start", "error -9999 服务器开小差了，请稍后重试", "finish",
                "start", "error -9999 网络繁忙，请稍后重试", "finish",
                "start", "error -9999 当前无网络，请打开网络后重试", "finish"
            ),
            events
        )
    }

    @Test
    fun cancelAllByTagLeavesTheSuccessHandlerUncalled() {
        server.enqueue(envelope("0", """{"name":"b","count":3}"""))
        assertEquals(listOf("start"), call(cancelTag = "screen"))
    }

    @Test
    fun exchangeIsLoggedOnOneLine() {
        // The ltb-trace-id reply header becomes TraceId. Method is the path's last segment, item,
        // and ReqHeader lists timestamp then sign as comma-joined name:value pairs.
        server.enqueue(envelope("0").addHeader("ltb-trace-id", "trace-1"))
        call()
        val posted = server.takeRequest()
        val headers = "timestamp:${posted.getHeader("timestamp")},sign:${posted.getHeader("sign")}"
        assertEquals(
            "NovaApiTracker >> Method=item^Code=200^TraceId=trace-1^Request='{\"name\":\"a\",\"count\":2}'" +
                "^Response='{\"code\":\"0\",\"message\":\"msg 0\",\"data\":null}'^ReqHeader='$headers'",
            ShadowLog.getLogsForTag(ApiLogger.TAG).single().msg
        )
        server.enqueue(envelope("0"))
        call()
        // Without that reply header, the trace id is logged as NIL.
        assertTrue(ShadowLog.getLogsForTag(ApiLogger.TAG).last().msg.contains("^TraceId=NIL^"))
    }
}
