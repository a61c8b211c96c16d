/*
 * Stand-in for the GY one-click login SDK, which no package registry serves: see README.
 */
package com.g.gysdk;

public interface GyCallBack {
    void onSuccess(GYResponse response);

    void onFailed(GYResponse response);
}
