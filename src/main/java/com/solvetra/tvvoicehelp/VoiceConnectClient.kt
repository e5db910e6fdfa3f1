package com.solvetra.tvvoicehelp

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.os.RemoteException
import android.util.Log
import com.solvetra.tvvoicehelp.services.IVoiceConnect
import com.solvetra.tvvoicehelp.services.IVoiceConnectCallback
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class VoiceConnectClient private constructor() {
    private var mIsBinding = false
    private var mVoiceConnect: IVoiceConnect? = null
    private var mVoiceConnectCallback: VoiceConnectCallback? = null
    private val mLockMap: ConcurrentHashMap<String, Any?> =
        ConcurrentHashMap<String, Any?>()
    private val mCommandResult: ConcurrentHashMap<String, String?> =
        ConcurrentHashMap<String, String?>()
    private val mHandler: Handler = Handler(Looper.getMainLooper())
    private val mRegisterInfoList: MutableSet<RegisterInfo> = HashSet<RegisterInfo>()

    private val mInternalVoiceCallback: IVoiceConnectCallback.Stub =
        object : IVoiceConnectCallback.Stub() {
            override fun onEvent(
                eventType: Int,
                eventData: String?,
                appletName: String?,
                key: String?
            ): String? {
                when (eventType) {
                    // Runs on a binder thread and blocks it for up to 10 s. The app answers on the
                    // main thread through intentFeedback. The lock key is skillName for NLP and
                    // "SceneQuery" for QUERY.
                    VoiceConnect.VOICE_EVENT_NLP, VoiceConnect.VOICE_EVENT_QUERY -> try {
                        var command = "SceneQuery"
                        if (eventType == VoiceConnect.VOICE_EVENT_NLP) {
                            command = JSONObject(eventData).optString("skillName")
                        }

                        // A second event for a command that is still pending is answered with null
                        // at once and never reaches the app.
                        val lock: Any = Any()
                        if (mLockMap.putIfAbsent(command, lock) != null) {
                            return null
                        }

                        // The block's value is the result stored by intentFeedback for this
                        // command, or null if nothing arrived before the wait ended.
                        return synchronized(lock) {
                            // Posting while the lock is held matters. intentFeedback on the main
                            // thread cannot enter the lock and notify until wait() releases it, so
                            // the notification cannot come before the wait starts.
                            mHandler.post(Runnable {
                                // QUERY events are also passed to the app as VOICE_EVENT_NLP.
                                val ret: String? = mVoiceConnectCallback!!.onEvent(
                                    VoiceConnect.VOICE_EVENT_NLP,
                                    eventData,
                                    appletName,
                                    key
                                )
                                if (ret != null) {
                                    intentFeedback(command, ret)
                                }
                            })
                            try {
                                (lock as Object).wait(10000)
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            }//10秒后自动释放锁

                            // Removing both entries lets the next event for this command start a
                            // fresh wait.
                            mLockMap.remove(command)
                            mCommandResult.remove(command)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        return null
                    }

                    else -> return mVoiceConnectCallback!!.onEvent(
                        eventType,
                        eventData,
                        appletName,
                        key
                    )
                }
            }

            override fun onPCMData(appletName: String?, data: ByteArray?, offset: Int, length: Int) {
                mVoiceConnectCallback!!.onPcmData(appletName, data, offset, length)
            }

            // An empty Bundle reports connected. Null reports not connected.
            override fun heartBeat(args: Bundle?): Bundle? {
                if (isConnected) {
                    return Bundle() //心跳正常
                }
                return null

            }
        }
    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            Log.d(TAG, "onServiceConnected:" + name)
            mIsBinding = false
            mVoiceConnect = IVoiceConnect.Stub.asInterface(service)
            if (mVoiceConnect != null) {
                mVoiceConnect!!.setVoiceConnectCallback(mInternalVoiceCallback)
            }

            if (mVoiceConnectCallback != null) {
                mVoiceConnectCallback!!.onConnected()
            }
            // Every stored registration is sent again on each connection unless stopped, so
            // registrations made while disconnected take effect here.
            registerList()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Log.d(TAG, "onServiceDisconnected:" + name)
            mVoiceConnect = null
            if (mVoiceConnectCallback != null) {
                mVoiceConnectCallback!!.onDisconnect()
            }
        }
    }

    private var mIsStart = true

    /**
     * Unregisters with the service but keeps the stored set, so onStart can register the same
     * entries again.
     */
    fun onStop() {
        mIsStart = false
        unregisterList()
    }

    fun onStart() {
        mIsStart = true
        registerList()
    }

    private fun registerList() {
        for (info: RegisterInfo in mRegisterInfoList) {
            registerEventInternal(info)
        }
    }

    private fun unregisterList() {
        for (info: RegisterInfo in mRegisterInfoList) {
            unregisterEventInternal(info)
        }
    }

    /**
     * Start connecting voice service. Result is callbacked by onConnected() if connect succeed.
     *
     * @param context Android context. Its package name and process name are passed to the
     * voice service
     */
    fun connect(context: Context) {
        // Skips binding while a bind is pending or already connected. When connected, it only
        // attaches the internal callback again.
        if (!mIsBinding && mVoiceConnect == null) {
            try {
                val intent: Intent = Intent()
                intent.setComponent(
                    ComponentName(
                        "com.solvetra.tvvoicehelp",
                        "com.solvetra.tvvoicehelp.services.VoiceConnectService"
                    )
                )
                intent.putExtra("pkg", context.getPackageName())
                intent.putExtra("processName", getProcessName(context))
                // A false result leaves mIsBinding false, so a later connect call tries again.
                mIsBinding = context.bindService(
                    intent,
                    mServiceConnection, Context.BIND_AUTO_CREATE
                )
            } catch (e: Exception) {
                mIsBinding = false
            }
        } else {
            if (mVoiceConnect != null) {
                mVoiceConnect!!.setVoiceConnectCallback(mInternalVoiceCallback)
            }
        }
    }

    /**
     * 获取当前进程的名字，一般就是当前app的包名
     *
     * @param context 上下文对象
     * @return 返回进程的名字
     */
    private fun getProcessName(context: Context): String {
        // Stays "" if neither lookup finds a name.
        var processName: String = ""
        val pid: Int = Process.myPid()
        val manager: ActivityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (process: RunningAppProcessInfo in manager.getRunningAppProcesses()) {
            if (process.pid == pid) {
                processName = process.processName

                break
            }
        }
        if (processName.isEmpty()) {
            try {
                val file: String = "/proc/" + pid + "/cmdline"
                val reader: BufferedReader = BufferedReader(FileReader(file))
                val name: String? = reader.readLine()
                if (name != null) {
                    processName = name.trim { it <= ' ' }
                }
                reader.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return processName
    }

    /**
     * Interrupt connection between app and voice service
     */
    fun disconnect(context: Context) {
        // This must run before clear() and before unbinding, because it needs the stored set and a
        // live mVoiceConnect.
        unregisterList()
        // Once cleared, a later connection has nothing stored to register again.
        mRegisterInfoList.clear()

        try {
            // unbindService throws if the service is not bound; the catch handles that. A local
            // unbind does not trigger onServiceDisconnected, so onDisconnect is called here
            // directly.
            context.unbindService(mServiceConnection)
            mIsBinding = false
            mVoiceConnect = null
            if (mVoiceConnectCallback != null) {
                mVoiceConnectCallback!!.onDisconnect()
            }
        } catch (e: Exception) {
            Log.d(TAG, e.toString())
        }
    }

    /**
     * Check whether voice service is connected
     * @return true if connected
     */
    val isConnected: Boolean
        get() = mVoiceConnect != null

    /**
     * After developing voice skill, the skill need to intent the result to voice service, by this
     * method.
     */
    fun intentFeedback(command: String, result: String) {
        // A result is stored only while an NLP/QUERY event for this command is waiting. Late or
        // unmatched results are dropped.
        if (mLockMap.containsKey(command)) {
            // The wait may end and remove the entry at any point here.
            val lock: Any = mLockMap.get(command) ?: return

            synchronized(lock) {
                if (mLockMap.get(command) !== lock) return
                mCommandResult.put(command, result)
                try {
                    (lock as Object).notifyAll()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * 插件化：注册指定动作/事件，可以传参
     *
     * @param eventType 动作
     * @see VoiceConnect
     *
     * @param params 注册事件参数，json格式
     * @param skillName 注册事件对应到skillName
     * @param appletName 指定小程序名
     * @param key 注册事件的key
     *
     */
    fun registerEvent(
        eventType: Int,
        params: String?,
        skillName: String?,
        appletName: String?,
        key: String?
    ): Int {
        val info: RegisterInfo = RegisterInfo()
        info.mEvent = eventType
        info.mParams = params
        info.mSkillName = skillName
        info.mAppletName = appletName
        info.mKey = key

        // The entry is stored even when disconnected or stopped (the method then returns -1) and is
        // sent on the next connect or onStart. Because equality ignores params, a repeat call that
        // differs only in params keeps the first entry.
        mRegisterInfoList.add(info)
        return registerEventInternal(info)
    }

    /**
     * Returns 0 when forwarded to the service and -1 when not connected or stopped.
     */
    private fun registerEventInternal(info: RegisterInfo): Int {
        if (mVoiceConnect != null && mIsStart) {
            mVoiceConnect!!.registerEvent(
                info.mEvent, info.mParams, info.mSkillName,
                info.mAppletName, info.mKey
            )
            return 0
        }
        return -1
    }

    private fun unregisterEventInternal(info: RegisterInfo): Int {
        if (mVoiceConnect != null) {
            mVoiceConnect!!.unregisterEvent(
                info.mEvent,
                info.mParams, info.mSkillName, info.mAppletName, info.mKey
            )
            return 0
        }
        return -1
    }

    /**
     * 插件化：反注册插件
     *
     * @param eventType 动作定义
     * @see VoiceConnect
     *
     * @param params 注册事件参数，json格式
     *
     * @param skillName 注册事件对应到skillName
     * @param appletName 指定小程序名
     * @param key 注册事件的key
     *
     */
    fun unregisterEvent(
        eventType: Int,
        params: String?,
        skillName: String?,
        appletName: String?,
        key: String?
    ): Int {
        val info: RegisterInfo = RegisterInfo()
        info.mEvent = eventType
        info.mParams = params
        info.mSkillName = skillName
        info.mAppletName = appletName
        info.mKey = key

        // Matches on every field except params.
        mRegisterInfoList.remove(info)
        return unregisterEventInternal(info)
    }

    /**
     * Register a VoiceConnectCallback for developer. The callback will be disabled if a new
     * callback is set
     */
    fun setVoiceConnectCallback(callback: VoiceConnectCallback?) {
        mVoiceConnectCallback = callback
    }

    /**
     * Ask voice service to play the text as TTS
     * @param text The text need to be TTS
     * @param appletName Applet name
     * @param key Key
     */
    @Throws(RemoteException::class)
    fun playTts(text: String, appletName: String?, key: String?) {
        // Does nothing when not connected.
        if (mVoiceConnect != null) {
            mVoiceConnect!!.tts(text, appletName, key)
        }
    }

    /*
     * Set params on the voice service
     */
    @Throws(RemoteException::class)
    fun setParams(params: String, appletName: String?, key: String?) {
        if (mVoiceConnect != null) {
            mVoiceConnect!!.setParams(params, appletName, key)
        }
    }

    /**
     * Request params from the voice service
     */
    @Throws(RemoteException::class)
    fun getParams(params: String, appletName: String?, key: String?) {
        if (mVoiceConnect != null) {
            mVoiceConnect!!.getParams(params, appletName, key)
        }
    }

    interface VoiceConnectCallback {
        /**
         * This method is callbacked when voice service is connected
         */
        fun onConnected()

        /**
         * Notify that voice service is disconnected
         */
        fun onDisconnect()

        /**
         * Notify that a voice event is callbacked from voice service
         * @param eventType Event type, see definition in VoiceConnect
         * @see com.solvetra.tvvoicehelp.VoiceConnect
         *
         * @param eventData Event detail data, null or "" is possible
         * @param appletName Applet name which will handle the event
         * @param key Key
         * @return result of handling the event, or null
         */
        fun onEvent(
            eventType: Int,
            eventData: String?,
            appletName: String?,
            key: String?
        ): String?

        /**
         * Notify TTS audio data
         * @param appletName Applet name
         * @param data Audio pcm data
         * @param offset Data offset
         * @param length Data length
         */
        fun onPcmData(appletName: String?, data: ByteArray?, offset: Int, length: Int) {
        }
    }

    companion object {
        private const val TAG: String = "VoiceConnectClient"

        /**
         * The constructor is private, so this is the only instance. Registrations and the callback
         * are shared by all users.
         */
        val INSTANCE: VoiceConnectClient = VoiceConnectClient()
    }
}
