package com.solvetra.tvvoicehelp.services;

import com.solvetra.tvvoicehelp.services.IVoiceConnectCallback;

// Calls from the app to the voice service.
interface IVoiceConnect {
    void setVoiceConnectCallback(IVoiceConnectCallback callback);

    void registerEvent(int eventType, String params, String skillName, String appletName, String key);

    void unregisterEvent(int eventType, String params, String skillName, String appletName, String key);

    void tts(String text, String appletName, String key);

    void setParams(String params, String appletName, String key);

    void getParams(String params, String appletName, String key);
}
