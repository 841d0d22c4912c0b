package com.lu.lulib.liveeventbus.ipc.decode;

import android.content.Intent;

/**
 * Reads the value that an IPC intent carries.
 */
public interface IDecoder {

    Object decode(Intent intent) throws DecodeException;
}
