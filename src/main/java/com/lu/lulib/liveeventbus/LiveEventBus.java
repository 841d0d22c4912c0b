package com.lu.lulib.liveeventbus;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.lu.lulib.liveeventbus.utils.ThreadUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * An event bus on LiveData: get().with(key) gives the channel of that key, whatever the type.
 * An observer hears only the values posted after it subscribed, always on the main thread.
 */
public final class LiveEventBus {

    private static final LiveEventBus INSTANCE = new LiveEventBus();

    private final Map<String, Observable<Object>> bus = new HashMap<>();

    private LiveEventBus() {
    }

    public static LiveEventBus get() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> Observable<T> with(String key, Class<T> type) {
        Observable<Object> observable = bus.get(key);
        if (observable == null) {
            observable = new Observable<>();
            bus.put(key, observable);
        }
        return (Observable<T>) observable;
    }

    public Observable<Object> with(String key) {
        return with(key, Object.class);
    }

    public static class Observable<T> {
        private final MutableLiveData<T> liveData = new MutableLiveData<>();
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Counts the values set so far; touched on the main thread only.
        private int version = 0;

        public void post(final T value) {
            if (ThreadUtils.isMainThread()) {
                setValue(value);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setValue(value);
                    }
                });
            }
        }

        private void setValue(T value) {
            version++;
            liveData.setValue(value);
        }

        public void observe(@NonNull LifecycleOwner owner, @NonNull final Observer<T> observer) {
            final int startVersion = version;
            liveData.observe(owner, new Observer<T>() {
                private int lastVersion = startVersion;

                @Override
                public void onChanged(T t) {
                    // LiveData hands a new observer its last value; that one came before the
                    // subscription and is skipped.
                    if (lastVersion >= version) {
                        return;
                    }
                    lastVersion = version;
                    observer.onChanged(t);
                }
            });
        }
    }
}
