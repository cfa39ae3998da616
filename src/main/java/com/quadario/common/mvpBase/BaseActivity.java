/*
 * Base screen for the presenter-based screens. onCreate registers the activity with ActivityStack
 * and EventRegistry, inflates the subclass layout and binds views, then paints the status bar,
 * creates the presenter once and locks portrait before handing over to initData. onDestroy undoes
 * the registrations in reverse before the platform teardown.
 */
package com.quadario.common.mvpBase;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.quadario.common.utils.EventRegistry;

/**
 * @ClassName: BaseActivity.java
 * @Description：BaseActivity
 */
public abstract class BaseActivity<P extends BasePresenter> extends AppCompatActivity {

    protected P presenter;
    protected Unbinder unbinder;

    private int statusBarColor = Color.WHITE;

    protected abstract int getLayoutId();

    protected abstract void initData(Bundle savedInstanceState);

    protected abstract P createPresenter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.putActivity(this, getClass());
        // The layout must be inflated before ButterKnife.bind below, which looks up the views it
        // injects.
        setContentView( getLayoutId() );
        EventRegistry.getInstance().register(this);
        unbinder = ButterKnife.bind(this);
        initStatusBar();
        // A presenter already assigned is kept, because createPresenter runs only while the field
        // is null.
        if (presenter == null) {
            presenter = createPresenter();
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //强制竖屏
        // Runs last, so subclasses already see bound views, the presenter and the status bar set
        // up.
        initData( savedInstanceState );
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initStatusBar(){
        setStatusBarColor(statusBarColor);
    }

    public void setStatusBarColor(int statusColor){
        // Below API 21 the window has no status bar colour API, so the call does nothing.
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        Window window =  getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Replaces any other system UI visibility flags with the light status bar flag, which asks
        // for dark status bar icons over the white default colour.
        getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.setStatusBarColor( statusColor );
    }

    @Override
    public void onDestroy() {
        if (unbinder!= null) unbinder.unbind();
        unbinder = null;
        EventRegistry.getInstance().unregister(this);
        ActivityStack.removeActivity(this);
        super.onDestroy();
    }
}
