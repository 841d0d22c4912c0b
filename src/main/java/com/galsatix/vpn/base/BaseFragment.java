/*
 * Base fragment that, besides running the view hooks, keeps the host activity from onAttach, shows
 * and hides a progress HUD, and runs delayed messages on a main-looper handler that forwards them
 * to msgManagement. onDestroyView drops the queued messages before disposing the subscriptions, so
 * a message sent while one view existed never reaches msgManagement after that view is gone.
 */
package com.galsatix.vpn.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.trello.rxlifecycle2.LifecycleTransformer;
import com.trello.rxlifecycle2.components.support.RxFragment;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Inflates getLayoutId(), then calls initView, initData and initEvent. compositeDisposable lives
 * as long as the view.
 */
public abstract class BaseFragment extends RxFragment {

    /**
     * Set by a cast in onAttach, which throws if the context is not an Activity; null before
     * attach.
     */
    protected Activity mActivity;
    /**
     * Null before onViewCreated and after onDestroyView, so callers must null-check it.
     */
    public CompositeDisposable compositeDisposable;
    /**
     * Only the most recent HUD is kept, and hideLoading dismisses only that one.
     */
    private KProgressHUD mKProgressHUD;
    private final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            msgManagement(msg);
            return true;
        }
    });

    protected abstract int getLayoutId();

    protected abstract void initView(View view);

    protected abstract void initData();

    protected abstract void initEvent();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new one is made for each view, since the previous one was disposed and a disposed
        // CompositeDisposable disposes anything added to it later.
        compositeDisposable = new CompositeDisposable();
        initView(view);
        initData();
        initEvent();
    }

    @Override
    public void onDestroyView() {
        // A null token removes every pending message and callback on this handler.
        mHandler.removeCallbacksAndMessages(null);
        if (compositeDisposable != null) {
            compositeDisposable.dispose();
            compositeDisposable = null;
        }
        super.onDestroyView();
    }

    public <T> LifecycleTransformer<T> bindToLife() {
        return bindToLifecycle();
    }

    /**
     * Calls msgManagement with a message of this what on the main thread after delayMillis,
     * unless the view is destroyed first.
     */
    public void sendMsg(int what, long delayMillis) {
        mHandler.sendEmptyMessageDelayed(what, delayMillis);
    }

    /**
     * Subclasses override this to handle the messages passed to sendMsg. The default ignores them.
     */
    protected void msgManagement(Message msg) {
    }

    /**
     * 显示加载进度对话框
     */
    public void showLoading() {
        // Each call creates a new HUD and replaces the reference to the previous one.
        mKProgressHUD = KProgressHUD.create(mActivity);
        mKProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f).show();
    }

    /**
     * 隐藏加载进度对话框
     */
    public void hideLoading() {
        // Calling this before showLoading does nothing.
        if (mKProgressHUD != null) {
            mKProgressHUD.dismiss();
        }
    }
}
