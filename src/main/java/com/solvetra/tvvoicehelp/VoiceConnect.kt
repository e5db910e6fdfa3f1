/*
 * Defines integer codes for voice events and interception kinds; its private constructor leaves
 * only the constants usable.
 */
package com.solvetra.tvvoicehelp

class VoiceConnect private constructor() {
    companion object {
        // 语音事件
		const val VOICE_EVENT_ASR: Int = 1
        const val VOICE_EVENT_NLP: Int = 2
        const val VOICE_EVENT_TTS: Int = 3
        const val VOICE_EVENT_QUERY: Int = 4
        const val VOICE_EVENT_TTS_START: Int = 5
        const val VOICE_EVENT_TTS_END: Int = 6
        const val VOICE_EVENT_VOICE_KEY_DOWN: Int = 7 // 语音按键按下
        const val VOICE_EVENT_VOICE_KEY_UP: Int = 8 // 语音按键松开
        const val VOICE_EVENT_TTS_SPEAK_PROGRESS: Int = 9 // TTS播放进度
        const val VOICE_EVENT_TTS_GET_PARAMS: Int = 10 // 获取TTS参数

        //语音拦截
        const val VOICE_INTERCEPT_ASR: Int = 1
        /**
         * Interception codes reuse 1 to 4, so a value needs its group.
         */
        const val VOICE_INTERCEPT_NLP: Int = 2
        const val VOICE_INTERCEPT_TTS: Int = 3
        const val VOICE_INTERCEPT_MIC_EVENT: Int = 4


    }

}
