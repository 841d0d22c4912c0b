package com.lu.lulib.liveeventbus.ipc.decode;

import android.content.Intent;
import android.os.Bundle;

/**
 * The IPC intent carries the event key in the "key" extra and its value in the "value" extra
 * (any type a Bundle holds).
 */
public class ValueDecoder implements IDecoder {

    public static final String KEY_VALUE = "value";

    @Override
    public Object decode(Intent intent) throws DecodeException {
        Bundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey(KEY_VALUE)) {
            throw new DecodeException("The intent carries no value");
        }
        return extras.get(KEY_VALUE);
    }
}
