package com.dorrebex.hawthorncallit;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrebex.hawthorncallit.accounts.AccountStore;
import com.dorrebex.hawthorncallit.network.Connect;
import com.dorrebex.hawthorncallit.ui.BaseActivity;
import com.dorrebex.hawthorncallit.ui.CountdownFragment;
import com.dorrebex.hawthorncallit.ui.HowItWorksActivity;
import com.dorrebex.hawthorncallit.ui.Style;
import com.dorrebex.hawthorncallit.ui.accounts.HawksLoginActivity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Launcher: shows the countdown with the drawer menu, and opens the login screen while nobody is
 * signed in and How it works on the very first start.
 */
public class HomeActivity extends BaseActivity {

    private ListView drawerListView;
    private Button backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((HawksApplication) getApplication()).homeActivity = this;
        setContentView(R.layout.activity_home);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar);
        View customView = actionBar.getCustomView();
        TextView titleView = (TextView) customView.findViewById(R.id.actionbar_title_text_view);
        titleView.setTypeface(Style.futuraBoldTypeface(this));

        backButton = (Button) customView.findViewById(R.id.actionbar_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                transitionToHome();
            }
        });

        drawerListView = (ListView) findViewById(R.id.navigation_drawer_list);
        drawerListView.setAdapter(new NavigationDrawerFragmentListAdapter(this,
                new ArrayList<CIMenuItem>(Arrays.asList(CIMenuItem.allItems()))));
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(CIMenuItem.allItems()[position]);
            }
        });

        Button hamburgerButton = (Button) customView.findViewById(R.id.actionbar_hamburger_button);
        hamburgerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerListView.setVisibility(drawerListView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        if (savedInstanceState == null) {
            CountdownFragment fragment = new CountdownFragment();
            fragment.homeActivity = this;
            getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }

        AccountStore store = Connect.getInstance().getAccountStore();
        if (store.getUser() == null) {
            startActivity(new Intent(this, HawksLoginActivity.class));
        }
        if (!store.hasSeenTutorialScreen()) {
            store.setHasSeenTutorialScreen();
            startActivity(new Intent(this, HowItWorksActivity.class));
        }
    }

    private void selectItem(CIMenuItem item) {
        drawerListView.setVisibility(View.GONE);
        if (item.isActionItem()) {
            item.doAction(this);
            return;
        }
        item.fragment.homeActivity = this;
        showHomeButton();
        getFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                .replace(R.id.container, item.fragment)
                .addToBackStack(null)
                .commit();
    }

    public void showHomeButton() {
        backButton.setVisibility(View.VISIBLE);
    }

    /**
     * Pops every screen above the countdown and hides the back button.
     */
    public void transitionToHome() {
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        backButton.setVisibility(View.GONE);
    }
}
