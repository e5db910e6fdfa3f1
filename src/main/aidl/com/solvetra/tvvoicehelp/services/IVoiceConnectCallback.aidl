package com.solvetra.tvvoicehelp.services;

import android.os.Bundle;

// Calls from the voice service to the app.
interface IVoiceConnectCallback {
    String onEvent(int eventType, String eventData, String appletName, String key);

    void onPCMData(String appletName, in byte[] data, int offset, int length);

    Bundle heartBeat(in Bundle args);
}
