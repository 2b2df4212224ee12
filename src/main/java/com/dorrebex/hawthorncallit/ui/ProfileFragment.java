/*
 * Builds a profile screen from the user held by the account store: a bold heading, the first name
 * with last initial, the email, and a button that swaps in the password-reset screen.
 */
package com.dorrebex.hawthorncallit.ui;

import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorrebex.hawthorncallit.HawksApplication;
import com.dorrebex.hawthorncallit.R;
import com.dorrebex.hawthorncallit.accounts.AccountStore;
import com.dorrebex.hawthorncallit.accounts.User;
import com.dorrebex.hawthorncallit.network.Connect;
import com.dorrebex.hawthorncallit.ui.accounts.ResetPasswordFragment;

public class ProfileFragment extends BaseFragment {

	@Override
	public String displayName() {
		return "Profile";
	}

	@Override
	public Drawable imageDrawable(Context context) {
		return context.getResources().getDrawable(R.drawable.icon_profile);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_profile, container, false);
        
        TextView headerTextView = (TextView) rootView.findViewById(R.id.fragment_profile_heading);
        headerTextView.setTypeface(Style.futuraBoldTypeface(getActivity()));
        
        TextView fullNameTextView = (TextView) rootView.findViewById(R.id.fragment_profile_full_name);
        TextView emailTextView = (TextView) rootView.findViewById(R.id.fragment_profile_email);
        
        // The account store must already hold a user when this view is built, because the user's
        // fields are read below with no null check.
        AccountStore accountStore = Connect.getInstance().getAccountStore();
        User user = accountStore.getUser();
        
        // Shows only the last initial after the first name; for example "Ann" and "B" display as
        // "Ann B".
        fullNameTextView.setText(user.firstName + " " + user.lastInitial);
        emailTextView.setText(user.email);
        
        Button resetPasswordButton = (Button) rootView.findViewById(R.id.fragment_profile_reset_password_button);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ResetPasswordFragment resetPasswordFragment = new ResetPasswordFragment();
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				// The reset screen takes the place of whatever fragment fills R.id.container, and
				// adding the step to the back stack lets Back bring this profile screen back.
				transaction.replace(R.id.container, resetPasswordFragment);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});
        
        HawksApplication application = (HawksApplication)getActivity().getApplication();
        // Reports the screen name each time the view is created, so coming back from the reset
        // screen records it again.
        application.trackScreenName("Profile");
        
        return rootView;
    }

}
