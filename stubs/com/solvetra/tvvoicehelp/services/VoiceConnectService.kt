/*
 * Stand-in for the TV's voice service, which is another program on the TV and can't be had here.
 * It is not a voice engine: it keeps what the client sends so that it can be read back, and hands
 * out the callback the client attached so that events can be delivered as the service would.
 */
package com.solvetra.tvvoicehelp.services

class VoiceConnectService : IVoiceConnect.Stub() {
    data class Registration(
        val mEventType: Int,
        val mParams: String?,
        val mSkillName: String?,
        val mAppletName: String?,
        val mKey: String?
    )

    var mCallback: IVoiceConnectCallback? = null
    val mRegistrations: MutableList<Registration> = ArrayList()
    val mTts: MutableList<List<String?>> = ArrayList()
    val mParamsSet: MutableList<List<String?>> = ArrayList()
    val mParamsRequested: MutableList<List<String?>> = ArrayList()

    override fun setVoiceConnectCallback(callback: IVoiceConnectCallback?) {
        mCallback = callback
    }

    override fun registerEvent(
        eventType: Int,
        params: String?,
        skillName: String?,
        appletName: String?,
        key: String?
    ) {
        mRegistrations.add(Registration(eventType, params, skillName, appletName, key))
    }

    override fun unregisterEvent(
        eventType: Int,
        params: String?,
        skillName: String?,
        appletName: String?,
        key: String?
    ) {
        mRegistrations.remove(Registration(eventType, params, skillName, appletName, key))
    }

    override fun tts(text: String?, appletName: String?, key: String?) {
        mTts.add(listOf(text, appletName, key))
    }

    override fun setParams(params: String?, appletName: String?, key: String?) {
        mParamsSet.add(listOf(params, appletName, key))
    }

    override fun getParams(params: String?, appletName: String?, key: String?) {
        mParamsRequested.add(listOf(params, appletName, key))
    }
}
