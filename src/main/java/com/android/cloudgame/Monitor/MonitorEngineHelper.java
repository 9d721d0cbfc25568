package com.android.cloudgame.Monitor;

import com.android.cloudgame.utils.log.ALogUtil;

/**
 * Reports the recorder's state; each report is one log line with every value it was given.
 */
public final class MonitorEngineHelper {

    private static final String TAG = "MonitorEngineHelper";

    private MonitorEngineHelper() {
    }

    public static void reportRecordState(String state, String inputType) {
        ALogUtil.i(TAG, "record state=" + state + ", inputType=" + inputType);
    }

    public static void reportRecordState(String state, int errorType, String errorMsg,
                                         long durationSeconds, String inputType) {
        ALogUtil.i(TAG, "record state=" + state + ", errorType=" + errorType + ", errorMsg="
            + errorMsg + ", duration=" + durationSeconds + "s, inputType=" + inputType);
    }
}
