/*
 * Wraps a BaseFragment as one navigation menu entry, taking its label and icon from that fragment.
 * allItems builds the fixed menu, with subclasses for entries that override the action hooks. A
 * plain entry reports that it is not an action item, and its doAction does nothing.
 */
package com.dorrebex.hawthorncallit;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.dorrebex.hawthorncallit.ui.BaseFragment;
import com.dorrebex.hawthorncallit.ui.ImagePagerFragment;
import com.dorrebex.hawthorncallit.ui.LeaderboardFragment;
import com.dorrebex.hawthorncallit.ui.LogoutFragment;
import com.dorrebex.hawthorncallit.ui.PrizesFragment;
import com.dorrebex.hawthorncallit.ui.ProfileFragment;
import com.dorrebex.hawthorncallit.ui.ResultsAnswersFragment;
import com.dorrebex.hawthorncallit.ui.TermsAndConditionsBaseFragment;

public class CIMenuItem {
    public BaseFragment fragment;
    public CIMenuItem(BaseFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The array order is the menu order. Each call builds new item and fragment instances rather
     * than reusing earlier ones.
     */
    public static CIMenuItem[] allItems() {
        CIMenuItem[] itemsList = {
                new CIMenuItem(new LeaderboardFragment()),
                new CIMenuItem(new ResultsAnswersFragment()),
                new HowItWorksMenuItem(new ImagePagerFragment()),
                new PrizesMenuItem(new PrizesFragment()),
                new CIMenuItem(new ProfileFragment()),
                new CIMenuItem(new TermsAndConditionsBaseFragment()),
                new CILogoutMenuItem(new LogoutFragment())
        };
        return itemsList;
    }

    public String displayName() {
        return this.fragment.displayName();
    }

    public Drawable imageDrawable(Context ctx) {
        return this.fragment.imageDrawable(ctx);
    }

    public Boolean isActionItem() {
        return false;
    }

    public void doAction(HomeActivity homeActivity) {
        return;
    }
}
