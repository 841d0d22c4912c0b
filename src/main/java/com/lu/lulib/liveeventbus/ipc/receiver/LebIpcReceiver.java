/*
 * Receives broadcasts whose action is intent.action.ACTION_LEB_IPC, decodes the carried value with
 * a ValueDecoder and reposts it on the LiveEventBus channel named by the string extra "key".
 */
package com.lu.lulib.liveeventbus.ipc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lu.lulib.liveeventbus.LiveEventBus;
import com.lu.lulib.liveeventbus.ipc.decode.DecodeException;
import com.lu.lulib.liveeventbus.ipc.decode.IDecoder;
import com.lu.lulib.liveeventbus.ipc.decode.ValueDecoder;

/**
 * The broadcast receiver of receiving message
 *
 */
public class LebIpcReceiver extends BroadcastReceiver {

    private IDecoder decoder = new ValueDecoder();

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("intent.action.ACTION_LEB_IPC".equals(intent.getAction())) {
            String key = intent.getStringExtra("key");
            try {
                Object value = decoder.decode(intent);
                // Decoding runs before the key check: a DecodeException is only printed, and a
                // null key drops the decoded value, so neither case posts anything.
                if (key != null) {
                    LiveEventBus.get().with(key).post(value);
                }
            } catch (DecodeException e) {
                e.printStackTrace();
            }
        }
    }
}
