/*
 * Checked failure that ValueDecoder raises when an intent has no value.
 */
package com.lu.lulib.liveeventbus.ipc.decode;

public class DecodeException extends Exception {

    public DecodeException(String message) {
        super(message);
    }
}
