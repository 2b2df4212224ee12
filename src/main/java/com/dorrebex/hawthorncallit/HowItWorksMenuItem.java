/*
 * A menu entry that reports itself as an action item. Its doAction starts HowItWorksActivity from
 * the given HomeActivity for a result with request code 0, while the wrapped fragment still
 * supplies its label and icon.
 */
package com.dorrebex.hawthorncallit;

import android.content.Intent;

import com.dorrebex.hawthorncallit.ui.BaseFragment;
import com.dorrebex.hawthorncallit.ui.HowItWorksActivity;

public class HowItWorksMenuItem extends CIMenuItem {
    public HowItWorksMenuItem(BaseFragment fragment) {
        super(fragment);
        this.fragment = fragment;
    }
    public Boolean isActionItem() {
        return true;
    }
    public void doAction(HomeActivity homeActivity) {
        Intent intent = new Intent(homeActivity, HowItWorksActivity.class);
        homeActivity.startActivityForResult(intent, 0);
    }
}
