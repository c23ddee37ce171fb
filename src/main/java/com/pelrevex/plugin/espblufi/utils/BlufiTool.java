/*
 * Builds the status object sent to JS from a BluFi status response. It adds the STA fields, the
 * SoftAP fields or both, depending on the reported op mode.
 */
package com.pelrevex.plugin.espblufi.utils;

import com.alibaba.fastjson.JSONObject;

import blufi.espressif.response.BlufiStatusResponse;

/**
 * 把设备状态整理成JS可读的JSON，只放当前工作模式下有效的字段。
 */
public class BlufiTool {

    /**
     * With opMode 0, only {"opMode":0} comes back. With 1, staConnected and staSSID are added.
     * With 2, the five SoftAP fields are added. With 3, both sets are added.
     */
    public static JSONObject generateValidInfo(BlufiStatusResponse response) {
        JSONObject info = new JSONObject();
        int opMode = response.getOpMode();
        info.put("opMode", opMode);
        // 1: STA, 3: STA + SoftAP
        if (opMode == 1 || opMode == 3) {
            info.put("staConnected", response.isStaConnectWifi());
            info.put("staSSID", response.getStaSSID());
        }
        // 2: SoftAP, 3: STA + SoftAP
        if (opMode == 2 || opMode == 3) {
            info.put("softAPConnectionCount", response.getSoftAPConnectionCount());
            info.put("softAPSSID", response.getSoftAPSSID());
            info.put("softAPSecurity", response.getSoftAPSecurity());
            info.put("softAPChannel", response.getSoftAPChannel());
            info.put("softAPMaxConnection", response.getSoftAPMaxConnection());
        }
        return info;
    }
}
