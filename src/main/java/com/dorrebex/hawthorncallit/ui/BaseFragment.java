package com.dorrebex.hawthorncallit.ui;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dorrebex.hawthorncallit.HomeActivity;

/**
 * Base of every screen fragment: the drawer label and icon, and the hosting BaseActivity's spinner
 * and message dialogs.
 */
public class BaseFragment extends Fragment {

    public HomeActivity homeActivity;

    public String displayName() {
        return "";
    }

    public Drawable imageDrawable(Context context) {
        return null;
    }

    public void showSpinner() {
        showSpinner(null);
    }

    /**
     * The spinner calls are skipped once the fragment has left its activity, since network
     * callbacks can arrive after that.
     */
    public void showSpinner(String message) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.showSpinner(message);
        }
    }

    public void hideSpinner() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.hideSpinner();
        }
    }

    public void showMessage(String message) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.showMessage(message);
        }
    }

    /**
     * For a list inside a scrolling layout: sets its height to the sum of its rows and dividers, so
     * every row shows.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            row.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
    }
}
