/*
 * Exercises the shared VoiceConnectClient.INSTANCE under Robolectric, with the stub service bound
 * to the voice service's component so that every call the client sends lands in lists the tests
 * read back. setUp installs an app callback that records each event, the looper it ran on, connect
 * and disconnect counts and the last PCM chunk. Binds and posted work complete only when the main
 * looper is idled, which connect() and idleUntil do. Events are fed in through the callback the
 * client handed the stub. Skill events are sent from a worker thread while the main looper runs,
 * because they wait for the app's answer.
 */
package com.solvetra.tvvoicehelp

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.solvetra.tvvoicehelp.services.IVoiceConnectCallback
import com.solvetra.tvvoicehelp.services.VoiceConnectService
import com.solvetra.tvvoicehelp.services.VoiceConnectService.Registration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoiceConnectClientTest {
    private val mComponent: ComponentName = ComponentName(
        "com.solvetra.tvvoicehelp",
        "com.solvetra.tvvoicehelp.services.VoiceConnectService"
    )
    private val mClient: VoiceConnectClient = VoiceConnectClient.INSTANCE
    private lateinit var mApp: Application
    private lateinit var mService: VoiceConnectService

    // What reached the app: each event as "type data applet key" with the thread it ran on.
    private val mEvents: MutableList<String> = ArrayList()
    private val mEventLoopers: MutableList<Looper?> = ArrayList()
    private var mConnected: Int = 0
    private var mDisconnected: Int = 0
    private var mPcm: List<Any?> = emptyList()
    /**
     * Receives the number of events recorded so far, including the current one, so the first event
     * is answered "answer 1". Tests swap it to return null or to post a later feedback.
     */
    private var mAnswer: (Int) -> String? = { "answer " + it }

    @Before
    fun setUp() {
        mApp = RuntimeEnvironment.getApplication()
        mService = VoiceConnectService()
        shadowOf(mApp).setComponentNameAndServiceForBindService(mComponent, mService)
        mClient.setVoiceConnectCallback(object : VoiceConnectClient.VoiceConnectCallback {
            override fun onConnected() {
                mConnected++
            }

            override fun onDisconnect() {
                mDisconnected++
            }

            override fun onEvent(
                eventType: Int,
                eventData: String?,
                appletName: String?,
                key: String?
            ): String? {
                mEvents.add(listOf(eventType, eventData, appletName, key).joinToString(" "))
                mEventLoopers.add(Looper.myLooper())
                return mAnswer(mEvents.size)
            }

            override fun onPcmData(appletName: String?, data: ByteArray?, offset: Int, length: Int) {
                mPcm = listOf(appletName, data, offset, length)
            }
        })
    }

    @After
    fun tearDown() {
        // INSTANCE outlives each test, so it is unbound here. idle runs whatever the disconnect
        // left queued on the main looper before the next setUp binds a new stub.
        mClient.disconnect(mApp)
        idle()
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun connect(): IVoiceConnectCallback {
        mClient.connect(mApp)
        idle()
        // Non-null only once the bind has completed and the client has attached its callback.
        return mService.mCallback!!
    }

    // Delivers an event from another thread, as a binder thread would, while the main looper runs.
    private fun deliver(callback: IVoiceConnectCallback, type: Int, data: String?): Thread {
        val thread: Thread = Thread {
            mEvents.add("returned " + callback.onEvent(type, data, "home", "k"))
        }
        thread.start()
        return thread
    }

    private fun idleUntil(done: () -> Boolean) {
        while (!done()) {
            idle()
            Thread.sleep(5)
        }
    }

    private fun finish(thread: Thread) {
        idleUntil { !thread.isAlive }
    }

    private fun registration(type: Int, params: String?, skill: String?): Registration {
        return Registration(type, params, skill, "home", "k")
    }

    @Test
    fun connectBindsOnceAttachesTheCallbackAndReportsConnected() {
        // The second connect comes before the bind completes and the third after it; neither may
        // bind again or repeat onConnected. The bind intent must carry the package name as both
        // pkg and processName.
        mClient.connect(mApp)
        mClient.connect(mApp)
        idle()
        mClient.connect(mApp)
        idle()

        val binds: List<Intent> = shadowOf(mApp).allStartedServices
        assertEquals(1, binds.size)
        assertEquals(mComponent, binds[0].component)
        assertEquals(mApp.packageName, binds[0].getStringExtra("pkg"))
        assertEquals(mApp.packageName, binds[0].getStringExtra("processName"))
        assertNotNull(mService.mCallback)
        assertEquals(1, shadowOf(mApp).boundServiceConnections.size)
        assertEquals(1, mConnected)
        assertTrue(mClient.isConnected)
    }

    @Test
    fun disconnectUnregistersForgetsUnbindsAndReportsDisconnected() {
        connect()
        mClient.registerEvent(VoiceConnect.VOICE_EVENT_ASR, null, null, "home", "k")

        mClient.disconnect(mApp)

        // All of this holds without idling: the ASR event was unregistered at the service, the
        // connection was unbound and onDisconnect ran once.
        assertTrue(mService.mRegistrations.isEmpty())
        assertEquals(1, shadowOf(mApp).unboundServiceConnections.size)
        assertEquals(1, mDisconnected)
        assertFalse(mClient.isConnected)
        // Unbinding before the bind completes: the service's answer never comes.
        mClient.connect(mApp)
        mClient.disconnect(mApp)
        // Clearing the main queue drops the onServiceConnected that Robolectric posted for the
        // aborted bind, so it cannot arrive late. The fresh connect must still work, and the empty
        // list shows that the ASR event registered earlier was forgotten by disconnect.
        shadowOf(Looper.getMainLooper().queue).reset()
        connect()
        assertTrue(mClient.isConnected)
        assertTrue(mService.mRegistrations.isEmpty())
    }

    @Test
    fun serviceGoingAwayReportsDisconnected() {
        connect()

        // Calls the recorded connection directly, as Android does when the service's process dies;
        // no unbind takes place.
        shadowOf(mApp).boundServiceConnections[0].onServiceDisconnected(mComponent)

        assertEquals(1, mDisconnected)
        assertFalse(mClient.isConnected)
    }

    @Test
    fun registerEventReachesTheServiceWhenConnected() {
        connect()

        // Returns 0 when the call reaches the service, against -1 while disconnected in the next
        // test.
        assertEquals(0, mClient.registerEvent(VoiceConnect.VOICE_EVENT_ASR, "{}", null, "home", "k"))

        assertEquals(listOf(registration(VoiceConnect.VOICE_EVENT_ASR, "{}", null)), mService.mRegistrations)
    }

    @Test
    fun eventsRegisteredWhileDisconnectedAreSentOnConnectAndARepeatKeepsTheFirst() {
        // The two registrations differ only in params. The second counts as a repeat, so
        // connecting sends only the first, with a set to 1.
        assertEquals(-1, mClient.registerEvent(VoiceConnect.VOICE_EVENT_NLP, "{\"a\":1}", "weather", "home", "k"))
        assertEquals(-1, mClient.registerEvent(VoiceConnect.VOICE_EVENT_NLP, "{\"a\":2}", "weather", "home", "k"))
        assertTrue(mService.mRegistrations.isEmpty())

        connect()

        assertEquals(
            listOf(registration(VoiceConnect.VOICE_EVENT_NLP, "{\"a\":1}", "weather")),
            mService.mRegistrations
        )
    }

    @Test
    fun unregisterEventRemovesItFromTheServiceAndTheStoredSet() {
        connect()
        mClient.registerEvent(VoiceConnect.VOICE_EVENT_ASR, null, null, "home", "k")
        mClient.registerEvent(VoiceConnect.VOICE_EVENT_TTS, null, null, "home", "k")

        assertEquals(0, mClient.unregisterEvent(VoiceConnect.VOICE_EVENT_ASR, null, null, "home", "k"))
        // onStart re-sends the stored events. The stub's list then holds TTS twice, the original
        // and the resend, and no ASR, which shows that unregister also removed it from the stored
        // set.
        mClient.onStart()

        assertEquals(
            listOf(
                registration(VoiceConnect.VOICE_EVENT_TTS, null, null),
                registration(VoiceConnect.VOICE_EVENT_TTS, null, null)
            ),
            mService.mRegistrations
        )
    }

    @Test
    fun onStopUnregistersButKeepsTheEventsForOnStart() {
        connect()
        mClient.registerEvent(VoiceConnect.VOICE_EVENT_ASR, null, null, "home", "k")

        // onStop empties the service's list while keeping the stored events, so onStart restores
        // exactly one ASR registration.
        mClient.onStop()
        assertTrue(mService.mRegistrations.isEmpty())
        mClient.onStart()

        assertEquals(listOf(registration(VoiceConnect.VOICE_EVENT_ASR, null, null)), mService.mRegistrations)
    }

    @Test
    fun voiceEventsReachTheAppAndItsAnswerGoesBack() {
        val callback: IVoiceConnectCallback = connect()

        // Called on the test thread and answered at once with the app's return value.
        val result: String? = callback.onEvent(VoiceConnect.VOICE_EVENT_TTS_END, "done", "home", "k")

        assertEquals(listOf("6 done home k"), mEvents)
        assertEquals("answer 1", result)
    }

    @Test
    fun skillEventsReachTheAppAsNlpOnTheMainThreadAndItsAnswerGoesBack() {
        val callback: IVoiceConnectCallback = connect()

        // The entry shows type 2, as every NLP entry does. The looper check shows the app ran on
        // the main thread while the worker waited for its answer.
        finish(deliver(callback, VoiceConnect.VOICE_EVENT_NLP, "{\"skillName\":\"weather\"}"))

        assertEquals(listOf("2 {\"skillName\":\"weather\"} home k", "returned answer 1"), mEvents)
        assertSame(Looper.getMainLooper(), mEventLoopers[0])
    }

    @Test
    fun queryEventsAreAnsweredThroughIntentFeedbackUnderSceneQuery() {
        val callback: IVoiceConnectCallback = connect()
        // The app answers null and later feeds back under "SceneQuery". The query event, recorded
        // with the same type as NLP, waits under that name and returns "later".
        mAnswer = {
            Handler(Looper.getMainLooper()).post { mClient.intentFeedback("SceneQuery", "later") }
            null
        }

        finish(deliver(callback, VoiceConnect.VOICE_EVENT_QUERY, "what is on"))

        assertEquals(listOf("2 what is on home k", "returned later"), mEvents)
    }

    @Test
    fun aSecondEventForAPendingSkillAndDataThatIsNotJsonGetNull() {
        val callback: IVoiceConnectCallback = connect()
        mAnswer = { null }
        // The app answers null, so this worker stays waiting for feedback under "weather".
        // idleUntil stops once the app has seen the event.
        val first: Thread = deliver(callback, VoiceConnect.VOICE_EVENT_NLP, "{\"skillName\":\"weather\"}")
        idleUntil { mEvents.size == 1 }

        // A second event for a skill that is already waiting, and data that is not JSON, both
        // return null at once without reaching the app. mEvents keeps one entry until the feedback
        // releases the first event.
        assertNull(callback.onEvent(VoiceConnect.VOICE_EVENT_NLP, "{\"skillName\":\"weather\"}", "home", "k"))
        assertNull(callback.onEvent(VoiceConnect.VOICE_EVENT_NLP, "not json", "home", "k"))
        mClient.intentFeedback("weather", "sunny")
        finish(first)

        assertEquals(listOf("2 {\"skillName\":\"weather\"} home k", "returned sunny"), mEvents)
    }

    @Test
    fun noAnswerWithinTenSecondsGivesNullAndALateFeedbackIsDropped() {
        val callback: IVoiceConnectCallback = connect()
        mAnswer = { null }

        // The worker waits out the ten-second limit in real time while the main looper is idled,
        // then returns null.
        finish(deliver(callback, VoiceConnect.VOICE_EVENT_NLP, "{\"skillName\":\"weather\"}"))
        // Feedback with nothing pending is dropped, so the next event answers "fresh", not "late".
        // Entries alternate between app event and returned value, hence indexes 1 and 3.
        mClient.intentFeedback("weather", "late")
        mAnswer = { "fresh" }
        finish(deliver(callback, VoiceConnect.VOICE_EVENT_NLP, "{\"skillName\":\"weather\"}"))

        assertEquals("returned null", mEvents[1])
        assertEquals("returned fresh", mEvents[3])
    }

    @Test
    fun pcmDataReachesTheAppUnchanged() {
        val callback: IVoiceConnectCallback = connect()
        val data: ByteArray = byteArrayOf(1, 2, 3, 4)

        // Offset 1 and length 2 are passed along as given, with the whole four-byte array rather
        // than the two-byte slice.
        callback.onPCMData("home", data, 1, 2)

        assertEquals("home", mPcm[0])
        assertArrayEquals(data, mPcm[1] as ByteArray)
        assertEquals(listOf(1, 2), mPcm.subList(2, 4))
    }

    @Test
    fun heartBeatAnswersOnlyWhileConnected() {
        val callback: IVoiceConnectCallback = connect()

        // The stub still holds the callback after disconnect, and the client then answers
        // heartBeat with null.
        assertNotNull(callback.heartBeat(Bundle()))
        mClient.disconnect(mApp)
        assertNull(callback.heartBeat(Bundle()))
    }

    @Test
    fun playTtsReachesTheServiceOnlyWhenConnected() {
        // Sent while disconnected, this is dropped rather than queued, so only "hello" arrives
        // after connecting.
        mClient.playTts("not sent", "home", "k")
        connect()

        mClient.playTts("hello", "home", "k")

        assertEquals(listOf(listOf("hello", "home", "k")), mService.mTts)
    }

    @Test
    fun paramsReachTheServiceOnlyWhenConnected() {
        // As with playTts, both calls made before connecting are dropped, not queued.
        mClient.setParams("{\"set\":0}", "home", "k")
        mClient.getParams("{\"get\":0}", "home", "k")
        connect()

        mClient.setParams("{\"volume\":5}", "home", "k")
        mClient.getParams("{\"speed\":1}", "home", "k")

        assertEquals(listOf(listOf("{\"volume\":5}", "home", "k")), mService.mParamsSet)
        assertEquals(listOf(listOf("{\"speed\":1}", "home", "k")), mService.mParamsRequested)
    }
}
