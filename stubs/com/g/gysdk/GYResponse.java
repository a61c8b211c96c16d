/*
 * Stand-in for the GY one-click login SDK, which no package registry serves: see README.
 */
package com.g.gysdk;

import java.io.Serializable;

/**
 * One answer of the SDK: msg is JSON text.
 */
public class GYResponse implements Serializable {
    private final String gyuid;
    private final boolean success;
    private final int code;
    private final String msg;

    GYResponse(String gyuid, boolean success, int code, String msg) {
        this.gyuid = gyuid;
        this.success = success;
        this.code = code;
        this.msg = msg;
    }

    public String getGyuid() {
        return gyuid;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "GYResponse{gyuid=" + gyuid + ", success=" + success + ", code=" + code + ", msg=" + msg + "}";
    }
}
