/*
 * Shows the host's side of one call end to end. It stores the app context and points ApiConfig at
 * a local server that answers with a success envelope holding whatever JSON it was posted. It then
 * builds the request through ApiCaller with a ResponseHandler and adds it to a queue. Robolectric
 * runs main-looper work only when idled, so the loop pumps that looper until the finish callback
 * sets the flag or ten seconds pass. Last, it prints the captured log lines and stops the queue
 * and server.
 */
package net.ellazo

import android.os.Looper
import com.huike.nova.sdk.model.domain.request.NovaSdkPublicRequest
import config.ApiConfig
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import util.ApiLogger
import util.AppContext
import java.lang.reflect.Type

/**
 * The example: the host's part of one call, against a local MockWebServer that echoes what is
 * posted. Run it alone with `mvn -B -q test -Dtest=ApiCallExample`.
 */
@RunWith(RobolectricTestRunner::class)
class ApiCallExample {
    data class Greeting(val name: String, val times: Int) : NovaSdkPublicRequest()

    @Test
    fun run() {
        AppContext.init(RuntimeEnvironment.getApplication())
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            // Whatever body arrives is spliced in as data, so the posted Greeting comes back under
            // code 0.
            override fun dispatch(request: RecordedRequest) = MockResponse()
                .setBody("""{"code":"0","message":"ok","data":${request.body.readUtf8()}}""")
        }
        server.start()
        ApiConfig.use(ApiConfig(server.url("/").toString()))
        val queue = RequestQueueFactory()()
        val definition = object : ApiDefinition<Greeting, Greeting> {
            override fun path() = "api/greeting"
            override fun responseType(): Type = Greeting::class.java
        }
        var finished = false
        val handler = ResponseHandler<Greeting>(
            { println("result: $it") },
            { code, message -> println("error: $code $message") },
            { println("start") },
            { println("finish"); finished = true }
        )
        queue.add(ApiCaller(definition, "example").buildRequest(handler, Greeting("ellazo", 2)))
        val deadline = System.currentTimeMillis() + 10_000
        while (!finished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        ShadowLog.getLogsForTag(ApiLogger.TAG).forEach { println("log: ${it.msg}") }
        queue.stop()
        server.shutdown()
    }
}
