/*
 * Gives every screen one setup order in onCreate: context fields first, then the layout from
 * getLayoutId, then initWechat, initViews and initData. This lets subclasses find views in
 * initViews and rely on them in initData. It also offers a status-bar helper and hide/show
 * fragment switching that tracks the visible fragment in currentFragment.
 */
package base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

/**
 * Base of the app's screens: sets the layout, then calls initWechat, initViews and initData.
 */
public abstract class BaseActivity extends FragmentActivity {
    public Context context;
    public Activity activity;
    /**
     * The subclass's simple class name, set before any init hook runs.
     */
    public String tag;
    public Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;
        tag = getClass().getSimpleName();
        setContentView(getLayoutId());
        initWechat();
        initViews();
        initData();
    }

    public abstract int getLayoutId();

    public abstract void initViews();

    public void initData() {
    }

    public void initWechat() {
    }

    /**
     * Colours the status bar and lets the top bar sit below it.
     */
    public void initTopBar(int viewId, int color) {
        getWindow().setStatusBarColor(color);
        View bar = findViewById(viewId);
        if (bar != null) {
            bar.setFitsSystemWindows(true);
        }
    }

    /**
     * Hides the current fragment and adds the target to the container, or shows it if added.
     */
    public void switchFragment(Fragment target, int containerId) {
        // Passing the fragment already shown does nothing, so no empty transaction is committed.
        if (target == currentFragment) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }
        if (target.isAdded()) {
            transaction.show(target);
        } else {
            // containerId is used only on the first add. Later switches to the same fragment just
            // show it where it already is.
            transaction.add(containerId, target);
        }
        transaction.commit();
        // Updated right away, although commit only schedules the transaction.
        currentFragment = target;
    }
}
