/*
 * Stores the attaching context and its activity in onAttach so page code can use them. Both stay
 * null until then.
 */
package base;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Base of the app's pages: keeps the context and the activity they are attached to.
 */
public class BaseFragment extends Fragment {
    public Context context;
    public Activity activity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = requireActivity();
    }

    /**
     * Colours the status bar and lets the page's top bar sit below it.
     */
    public void initTopBar(View root, int viewId, int color) {
        // requireActivity throws if the page is not attached, and the id is looked up only within
        // the given root view.
        requireActivity().getWindow().setStatusBarColor(color);
        View bar = root.findViewById(viewId);
        if (bar != null) {
            bar.setFitsSystemWindows(true);
        }
    }
}
