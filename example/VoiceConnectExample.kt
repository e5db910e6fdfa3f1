/*
 * The library's example: a TV app's use of VoiceConnectClient.INSTANCE, run under Robolectric against
 * the voice service's stand-in in stubs/. Start it with: mvn -B -q test -Dtest=VoiceConnectExample
 */
package com.solvetra.tvvoicehelp.example

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import com.solvetra.tvvoicehelp.VoiceConnect
import com.solvetra.tvvoicehelp.VoiceConnectClient
import com.solvetra.tvvoicehelp.services.IVoiceConnectCallback
import com.solvetra.tvvoicehelp.services.VoiceConnectService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoiceConnectExample {
    @Test
    fun run() {
        // The host's part: the stand-in answers binds to the voice service's component.
        val app: Application = RuntimeEnvironment.getApplication()
        val service: VoiceConnectService = VoiceConnectService()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(
                "com.solvetra.tvvoicehelp",
                "com.solvetra.tvvoicehelp.services.VoiceConnectService"
            ),
            service
        )

        // The app's part.
        val client: VoiceConnectClient = VoiceConnectClient.INSTANCE
        client.setVoiceConnectCallback(object : VoiceConnectClient.VoiceConnectCallback {
            override fun onConnected() {
                println("app: connected")
            }

            override fun onDisconnect() {
                println("app: disconnected")
            }

            override fun onEvent(
                eventType: Int,
                eventData: String?,
                appletName: String?,
                key: String?
            ): String? {
                println("app: event " + eventType + " " + eventData + " for " + appletName + "/" + key)
                if (eventType == VoiceConnect.VOICE_EVENT_NLP) {
                    return "It is sunny today"
                }
                return "heard"
            }
        })
        // Before connect there is no service to send to. The test suite expects -1 here and the
        // registration to be stored and sent once the bind completes, so both lines print -1.
        println("app: register ASR -> " +
            client.registerEvent(VoiceConnect.VOICE_EVENT_ASR, null, null, "home", "asr"))
        println("app: register NLP weather -> " +
            client.registerEvent(VoiceConnect.VOICE_EVENT_NLP, "{}", "weather", "home", "nlp"))
        client.connect(app)
        // Robolectric posts the bind's onServiceConnected to the main looper. Running the queue
        // here completes the connection, and the client attaches the callback that is read below.
        shadowOf(Looper.getMainLooper()).idle()

        // The stand-in delivers events as the voice service would.
        val callback: IVoiceConnectCallback = service.mCallback!!
        println("service: ASR answered " +
            callback.onEvent(VoiceConnect.VOICE_EVENT_ASR, "weather today", "home", "asr"))
        var answer: String? = null
        // The test suite expects an NLP event to reach the app on the main looper while the caller
        // waits for the answer. It is therefore sent from a second thread, as a binder thread
        // would, and the main looper is run here until that thread ends.
        val binderThread: Thread = Thread {
            answer = callback.onEvent(
                VoiceConnect.VOICE_EVENT_NLP, "{\"skillName\":\"weather\"}", "home", "nlp"
            )
        }
        binderThread.start()
        while (binderThread.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            // Joining for 10 ms at a time sends the loop back to idling. Once the thread has
            // ended, join makes its write to answer visible here.
            binderThread.join(10)
        }
        println("service: NLP answered " + answer)

        client.playTts(answer!!, "home", "nlp")
        client.setParams("{\"volume\":5}", "home", "nlp")
        println("service: registrations " + service.mRegistrations)
        println("service: tts " + service.mTts)
        println("service: params set " + service.mParamsSet)
        // Per the test suite, disconnect unregisters every event, so the last line prints an empty
        // list.
        client.disconnect(app)
        println("service: registrations after disconnect " + service.mRegistrations)
    }
}
