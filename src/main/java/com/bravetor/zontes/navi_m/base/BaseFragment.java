/*
 * Base for fragments. initData runs in onCreate before any view exists, and the layout comes from
 * setViewId. initView and initListener then bind each created view. toLoadData loads data once per
 * instance: a non-lazy fragment calls loadData at the first trigger, while a lazy one waits for
 * lazyLoad until its view is bound and it is visible, as reported by setUserVisibleHint or
 * onHiddenChanged. The attached activity is kept for starting activities, finishing and showing
 * toasts.
 */
package com.bravetor.zontes.navi_m.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bravetor.zontes.navi_m.utils.LogUtils;

public abstract class BaseFragment extends Fragment {
    public final String TAG = getClass().getSimpleName();
    private boolean isViewInitiated;
    /**
     * Once set, no further load happens for this instance, because nothing resets it.
     */
    private boolean isDataInitiated;
    //外部可通过 setLazyLoad 控制是否懒加载
    private boolean isLazyLoad = false;
    private boolean isVisibleToUser;
    /**
     * Set in onAttach; the cast means the host context must be an Activity.
     */
    private Activity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData runs before onCreateView, so it must not touch any views.
        initData(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(setViewId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView and initListener run for every view this instance creates, so a view created
        // again after the fragment comes back is bound too.
        initView(view, savedInstanceState);
        initListener(view, savedInstanceState);
        // Set after binding so that a lazyLoad started from here always sees bound views.
        isViewInitiated = true;
        toLoadData();
    }

    public abstract void initData(Bundle savedInstanceState);
    public abstract int setViewId();
    public abstract void initListener(View view, Bundle savedInstanceState);
    public abstract void initView(View view, Bundle savedInstanceState);


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Visibility can be reported before the view exists; a lazy fragment then waits until
        // onViewCreated calls toLoadData again.
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        toLoadData();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.isVisibleToUser = !hidden;
        toLoadData();
    }

    public boolean isLazyLoad() {
        return isLazyLoad;
    }

    /**
     * Only takes effect before the first load, since isDataInitiated blocks any second load.
     */
    public void setLazyLoad(boolean lazyLoad) {
        this.isLazyLoad = lazyLoad;
    }

    private void toLoadData() {
        // Example: a lazy fragment created while hidden does nothing here, and a later
        // setUserVisibleHint(true) calls lazyLoad once. A non-lazy fragment ignores view state, so
        // a visibility call arriving before onViewCreated runs loadData before any view is bound.
        if (!isDataInitiated && isLazyLoad && isVisibleToUser && isViewInitiated) {
            isDataInitiated = true;
            lazyLoad();
        } else if (!isDataInitiated && !isLazyLoad) {
            isDataInitiated = true;
            loadData();
        }
    }

    /**
     * Only logs by default; override it to load data.
     */
    public void loadData() {
        LogUtils.i(TAG, "This is " + TAG +" LoadData.");
    }

    /**
     * Only logs by default; override it for the deferred load.
     */
    public void lazyLoad() {
        LogUtils.i(TAG, "This is " + TAG +" LazyLoad.");
    }


    public final void startActivity(final Class<?> clazz) {
        startActivity(clazz, null);
    }

    /**
     * 利用Fragment 添加的 Activity
     */
    public final void startActivity(final Class<?> clazz, final Bundle bundle) {
        // The intent is built on the activity saved in onAttach, so this needs the fragment to be
        // attached.
        final Intent intent = new Intent(getAppActivity(), clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    public final Activity getAppActivity() {
        return mActivity;
    }

    public void finish() {
        if (mActivity != null) {
            mActivity.finish();
        }
    }

    /**
     * Requires the host activity to extend BaseActivity; any other host makes this cast fail.
     */
    public void showShortToast(String msg) {
        ((BaseActivity)mActivity).showShortToast(msg);
    }

    public void showLongToast(String msg) {
        ((BaseActivity)mActivity).showLongToast(msg);
    }

}
