/*
 * Requests the leaderboard through the Connect singleton and lists it in a striped ListView.
 * reloadLeaderboard shows a spinner and asks for the board, passing this fragment as the
 * CICallback. onSuccess installs a LeaderboardAdapter, and onFailure offers a retry dialog. The
 * adapter shows every leader followed by one extra row summing up the current user's rank, and it
 * recycles row views through LeaderboardViewHolder, restyling them only when their stripe colour
 * changes. If showDoneButton is set before the view is built, a Done button closes the host
 * activity.
 */
package com.dorrebex.hawthorncallit.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrebex.hawthorncallit.HawksApplication;
import com.dorrebex.hawthorncallit.R;
import com.dorrebex.hawthorncallit.model.Leaderboard;
import com.dorrebex.hawthorncallit.model.LeaderboardUser;
import com.dorrebex.hawthorncallit.network.CICallback;
import com.dorrebex.hawthorncallit.network.Connect;
import com.facebook.widget.ProfilePictureView;

import java.util.ArrayList;

public class LeaderboardFragment extends BaseFragment implements CICallback {
    private ListView listView;
    /**
     * Holds the last board received and is replaced on each successful load.
     */
    private Leaderboard leaderboard;
    private Button doneButton;

    /**
     * setupAsDarkRow records which colour scheme a recycled row has, so colours are reapplied only
     * when the scheme changes; null after the current user's row, so either scheme is applied.
     */
    static class LeaderboardViewHolder {
        ProfilePictureView profileView;
        ImageView profileMask;
        TextView positionTextView;
        TextView nameTextView;
        TextView pointsTextView;
        TextView marginTextView;
        /**
         * A new holder starts at false. A new view in a light row therefore keeps the colours it
         * was inflated with, while a new view in a dark row is restyled.
         */
        Boolean setupAsDarkRow = false;
    }


    private class LeaderboardAdapter extends ArrayAdapter<LeaderboardUser> {
        private final Context context;
        private final ArrayList<LeaderboardUser> users;
        private final LeaderboardUser currentUser;
        /**
         * Total player count, shown as the of figure in the current user's row.
         */
        private final Integer totalUsers;

        public LeaderboardAdapter(Context context, ArrayList<LeaderboardUser> users, LeaderboardUser currentUser, Integer totalUsers) {
            super(context, R.layout.leaderboard_item_layout, users);
            this.context = context;
            this.currentUser = currentUser;
            this.users = users;
            this.totalUsers = totalUsers;
        }

        @Override
        public int getCount() {
            // One row more than the leaders, for the current user: ten leaders give eleven rows,
            // and the last one is at position 10.
            return users.size() + 1;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LeaderboardViewHolder holder;
            // Only the last position is the current user; every other position indexes straight
            // into users.
            Boolean isCurrentUser = position == users.size();
            LeaderboardUser user;
            if (isCurrentUser) {
                user = currentUser;
            }
            else {
                user = users.get(position);
            }

            // A new view is inflated once, and its child views and typefaces are cached in the
            // tag. Recycled views reuse that holder, so typefaces are not set again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.leaderboard_item_layout, parent, false);
                holder = new LeaderboardViewHolder();
                holder.profileView = (ProfilePictureView) convertView.findViewById(R.id.leaderboard_item_profile_image_view);
                holder.profileMask = (ImageView) convertView.findViewById(R.id.leaderboard_item_profile_mask_image_view);
                holder.positionTextView = (TextView) convertView.findViewById(R.id.leaderboard_item_position);
                holder.nameTextView = (TextView) convertView.findViewById(R.id.leaderboard_item_name);
                holder.pointsTextView = (TextView) convertView.findViewById(R.id.leaderboard_item_points);
                holder.marginTextView = (TextView) convertView.findViewById(R.id.leaderboard_item_percentage);
                holder.positionTextView.setTypeface(Style.futuraBoldTypeface(context));
                holder.nameTextView.setTypeface(Style.futuraTypeface(context));
                holder.pointsTextView.setTypeface(Style.futuraBoldTypeface(context));
                holder.marginTextView.setTypeface(Style.futuraLightTypeface(context));
                convertView.setTag(holder);
            } else {
                holder = (LeaderboardViewHolder) convertView.getTag();
            }

            // Even positions are dark: row 0 is dark, row 1 is light, and so on.
            Boolean isDarkRow = position % 2 == 0;

            // Boolean.FALSE.equals and Boolean.TRUE.equals compare without unboxing, so the null
            // left by the current user's row does not throw. Null matches neither constant, so
            // whichever stripe is due gets applied.
            if (!isDarkRow && !Boolean.FALSE.equals(holder.setupAsDarkRow)) {
                holder.setupAsDarkRow = false;
                convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.gold_button_background_inactive));
                holder.profileMask.setImageDrawable(context.getResources().getDrawable(R.drawable.circular_mask_gold));
                holder.positionTextView.setTextColor(context.getResources().getColor(R.color.hawthorn_dark_brown));
                holder.nameTextView.setTextColor(context.getResources().getColor(R.color.hawthorn_dark_brown));
                holder.pointsTextView.setTextColor(context.getResources().getColor(R.color.hawthorn_dark_brown));
                holder.marginTextView.setTextColor(context.getResources().getColor(R.color.hawthorn_dark_brown));
            }
            else if (isDarkRow && !Boolean.TRUE.equals(holder.setupAsDarkRow)) {
                holder.setupAsDarkRow = true;
                convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.gold_button_background_active));
                holder.profileMask.setImageDrawable(context.getResources().getDrawable(R.drawable.circular_mask_brown));
                holder.positionTextView.setTextColor(context.getResources().getColor(R.color.hawthorn_light_gold));
                holder.nameTextView.setTextColor(context.getResources().getColor(R.color.hawthorn_light_gold));
                holder.pointsTextView.setTextColor(context.getResources().getColor(R.color.hawthorn_light_gold));
                holder.marginTextView.setTextColor(context.getResources().getColor(R.color.hawthorn_light_gold));
            }

            // The current user's row overrides the stripe colours and clears setupAsDarkRow, so the
            // stripe block restyles the view when it is reused for a leader.
            if (isCurrentUser) {
                holder.setupAsDarkRow = null;
                convertView.setBackgroundColor(context.getResources().getColor(R.color.form_background));
                holder.positionTextView.setTextColor(context.getResources().getColor(R.color.hawthorn_dark_brown));
                holder.nameTextView.setTextColor(context.getResources().getColor(R.color.hawthorn_dark_brown));
                holder.pointsTextView.setTextColor(context.getResources().getColor(R.color.hawthorn_dark_brown));
                holder.marginTextView.setTextColor(context.getResources().getColor(R.color.hawthorn_dark_brown));
                holder.profileMask.setImageDrawable(context.getResources().getDrawable(R.drawable.circular_mask_light_grey));
                // The rank moves into the name text, so the position column is hidden here. The
                // leader branch makes it visible again when this view is reused.
                holder.positionTextView.setVisibility(View.GONE);
                // Html.fromHtml renders the markup: position 7 of 250 players shows You're #7 in
                // bold, then of 250 on the next line.
                holder.nameTextView.setText(Html.fromHtml("You're <b>#" + currentUser.position + "</b><br/>of " + totalUsers));
                // %.0f rounds the average margin to a whole number, so 12.6 shows as (13).
                holder.marginTextView.setText(String.format("(%.0f)", currentUser.averageMargin));
                // Concatenating with an empty string turns the points into text, so 42 becomes
                // 42pts.
                holder.pointsTextView.setText("" + currentUser.totalPoints + "pts");
            }
            else {
                holder.positionTextView.setText("#" + user.position);
                // Restores the position column, which a reused current-user row left hidden.
                holder.positionTextView.setVisibility(View.VISIBLE);
                holder.nameTextView.setText(user.name);
                holder.marginTextView.setText(String.format("(%.0f)", user.averageMargin));
                holder.pointsTextView.setText("" + user.totalPoints + "pts");
            }

            // Set on every row, including the current user's, so a reused view does not keep
            // another person's picture.
            holder.profileView.setProfileId(user.facebookId);

            return convertView;
        }
    }

    public LeaderboardFragment() {
    }

    /* Configures leaderboard for use with a modal
     */

    public Boolean showDoneButton = false;

    @Override
    public Drawable imageDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.icon_leaderboard);
    }

    @Override
    public String displayName() {
        return "Leaderboard";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_leaderboard, container, false);

        TextView headerTextView = (TextView) rootView.findViewById(R.id.fragment_leaderboard_header_text_view);
        headerTextView.setTypeface(Style.futuraBoldTypeface(getActivity()));

        listView = (ListView) rootView.findViewById(R.id.fragment_leaderboard_list_view);

        doneButton = (Button) rootView.findViewById(R.id.fragment_leaderboard_done_button);
        doneButton.setTypeface(Style.futuraBoldTypeface(getActivity()));
        doneButton.setVisibility(showDoneButton ? View.VISIBLE : View.GONE);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        // A new request is sent every time the view is created.
        reloadLeaderboard();

        HawksApplication application = (HawksApplication) getActivity().getApplication();
        application.trackScreenName("Leaderboard");

        return rootView;
    }

    private void reloadLeaderboard() {
        showSpinner("Loading Leaderboard..");
        // The result comes back through onSuccess or onFailure on this fragment.
        Connect.getInstance().getLeaderboard(true, this);
    }

    public void onSuccess(Object result) {
        // Called before the activity check, so it runs even when the result is dropped.
        hideSpinner();
        // A board that arrives after the user left has no screen to fill.
        if (getActivity() == null) { return; }
        // The callback passes an untyped Object. This cast expects a Leaderboard and throws
        // ClassCastException on anything else.
        leaderboard = (Leaderboard) result;

        // Each load creates a new adapter, which replaces all rows, including the current user's
        // summary.
        listView.setAdapter(new LeaderboardAdapter(getActivity(),
                leaderboard.leaders, leaderboard.currentUser, leaderboard.totalPlayers));

        // The list still shows one row here, the current user's, because getCount adds it to zero
        // leaders.
        if (leaderboard.leaders.size() == 0) {
            showMessage("Leaderboard results will be released after the first match.");
        }
    }

    public void onFailure(Throwable exception, String errorMessage) {
        hideSpinner();
        if (getActivity() == null) { return; }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // The dialog cannot be cancelled, so back presses do not close it and the user must pick
        // Retry or OK.
        alertDialogBuilder
                .setMessage(getString(R.string.couldnt_load_leader_board) + " " + errorMessage)
                .setCancelable(false)
                .setPositiveButton("Retry",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Shows the spinner again and sends a new request. Another failure
                                // opens a new dialog.
                                reloadLeaderboard();
                            }
                        })
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only closes the dialog and leaves the list as it was.
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }
}
