package com.dorrebex.hawthorncallit;

import android.content.Intent;

import com.dorrebex.hawthorncallit.network.Connect;
import com.dorrebex.hawthorncallit.ui.BaseFragment;
import com.dorrebex.hawthorncallit.ui.accounts.HawksLoginActivity;

/**
 * Menu entry that signs the member out and shows the login screen; the fragment supplies only the
 * drawer label and icon.
 */
public class CILogoutMenuItem extends CIMenuItem {
    public CILogoutMenuItem(BaseFragment fragment) {
        super(fragment);
    }

    public Boolean isActionItem() {
        return true;
    }

    public void doAction(HomeActivity homeActivity) {
        Connect.getInstance().getAccountStore().signOut();
        homeActivity.transitionToHome();
        homeActivity.startActivity(new Intent(homeActivity, HawksLoginActivity.class));
    }
}
