/*
 * Read-only view of a server reply: a success flag, a message and a payload of type T.
 */
package com.velnelia.cgad.ad.data;

/**
 * The ad server's answer envelope: {"success":..,"code":..,"message":..,"data":..}.
 */
public class CgAdBaseResult<T> {
    /**
     * Stays false unless something sets it.
     */
    private boolean success;
    private String message;
    private T data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
