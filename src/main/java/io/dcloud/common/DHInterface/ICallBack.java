/*
 * Generic callback taking an integer type and an argument object, returning any result.
 */
package io.dcloud.common.DHInterface;

public interface ICallBack {
    Object onCallBack(int type, Object args);
}
