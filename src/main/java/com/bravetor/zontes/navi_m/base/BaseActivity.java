/*
 * Base for activities. onCreate sets the layout from setViewId, then calls initView, initData and
 * initListener in that fixed order, so views exist by the time data and listeners are set up.
 * Subclasses also get toast helpers and act as click listeners themselves.
 */
package com.bravetor.zontes.navi_m.base;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * The tag is taken from the runtime subclass, so each activity logs under its own simple name.
     */
    public final String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(setViewId());
        initView(savedInstanceState);
        initData(savedInstanceState);
        initListener(savedInstanceState);

    }

    public abstract int setViewId();
    public abstract void initView(Bundle savedInstanceState);
    public abstract void initData(Bundle savedInstanceState);
    public abstract void initListener(Bundle savedInstanceState);

    public void showShortToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showLongToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}
