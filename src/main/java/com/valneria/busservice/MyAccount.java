/*
 * Shows the account screen, whose cards depend on the login flag in the preferences file named by
 * Config.PREF_NAME. onCreateView inflates the layout and calls findViews. findViews binds the
 * views, reads the stored name and number, and sets handlers that open the login, sign-up, profile
 * and terms screens. It also picks which cards are visible. onResume calls findViews again, so
 * changes those screens make to the preferences show up on return. Logout resets only the login
 * flag and swaps a fresh instance of this fragment into the container.
 */
package com.valneria.busservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valneria.busservice.extra.Config;

public class MyAccount extends Fragment {
    View view;
    CardView cardProfile, cardLogin, cardTerms, cardLogout;
    TextView txtNumber, txtName, txtLogin, txtSignup;
    SharedPreferences pref;
    String name, no;
    LinearLayout root;

    /**
     * The fragment gets no argument bundle; everything it shows comes from the preferences read in
     * findViews.
     */
    public static Fragment newInstance() {
        MyAccount fragment = new MyAccount();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. The view is kept in a field because findViews finds every child
        // through it.
        view = inflater.inflate(R.layout.my_account, container, false);

        findViews();

        return view;
    }

    /**
     * Must run only after view is inflated and while the fragment is attached, because it uses
     * both view and getActivity(). Each call rereads the preferences and replaces every click
     * listener, so running it from both onCreateView and onResume still leaves one listener per
     * view.
     */
    private void findViews() {
        root = (LinearLayout) view.findViewById(R.id.root);
        txtNumber = (TextView) view.findViewById(R.id.txtNumber);
        txtName = (TextView) view.findViewById(R.id.txtGender);
        cardProfile = (CardView) view.findViewById(R.id.cardProfile);
        cardLogin = (CardView) view.findViewById(R.id.cardLogin);
        cardTerms = (CardView) view.findViewById(R.id.cardTerms);
        cardLogout = (CardView) view.findViewById(R.id.cardLogout);
        txtLogin = (TextView) view.findViewById(R.id.txtLogin);
        txtSignup = (TextView) view.findViewById(R.id.txtSignup);
        pref = getActivity().getSharedPreferences(Config.PREF_NAME, Context.MODE_PRIVATE);
        // A missing key reads as an empty string, so a logged-in user with no stored name or
        // number sees blank texts rather than null.
        name = pref.getString("USER_NAME", "");
        no = pref.getString("NO", "");

        txtLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), Login.class));
            }
        });
        txtSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The false extra marks this sign-up as not started from the login screen.
                startActivity(new Intent(getActivity(), SignUp.class).putExtra("fromLogin", false));
            }
        });
        cardProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), ProfileDetails.class));
            }
        });
        cardTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Config.url is the extra key and Config.termConditionURL its value, so
                // WebViewActivity receives the page under that key.
                startActivity(new Intent(getActivity(), WebViewActivity.class).putExtra(Config.url, Config.termConditionURL));

            }
        });

        // The flag defaults to false when it was never written, which gives the logged-out layout.
        // Logged in, the profile and logout cards appear with the stored name and number;
        // otherwise only the login card is visible.
        if (pref.getBoolean(Config.IS_LOGIN, false)) {
            cardProfile.setVisibility(View.VISIBLE);
            cardLogin.setVisibility(View.GONE);
            cardLogout.setVisibility(View.VISIBLE);
            txtName.setText(name);
            txtNumber.setText(no);
        } else {
            cardProfile.setVisibility(View.GONE);
            cardLogin.setVisibility(View.VISIBLE);
            cardLogout.setVisibility(View.GONE);
        }

        // Logout asks for confirmation first; the NO button does nothing beyond closing the
        // dialog.
        cardLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Are you sure want to logout ?");
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only IS_LOGIN is reset; the stored name, number and other keys remain.
                        // commit writes synchronously, so the replacement fragment's findViews
                        // already reads false.
                        SharedPreferences.Editor edt = pref.edit();
                        edt.putBoolean(Config.IS_LOGIN, false);
                        edt.commit();
                        Snackbar.make(root, "Successfully Logged Out !", Snackbar.LENGTH_LONG).show();
                        FragmentManager frgManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction frtansaction = frgManager.beginTransaction();
                        // A new instance re-runs onCreateView, so the logged-out cards appear at
                        // once without leaving the screen.
                        frtansaction.replace(R.id.container, MyAccount.newInstance());
                        frtansaction.commit();
                    }
                });
                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                builder.create().show();
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets the host activity's title each time this fragment's view is created, including
        // after the logout replacement.
        getActivity().setTitle("My Account");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding here refreshes the texts and card visibility after returning from Login,
        // SignUp or ProfileDetails, which may have changed the stored preferences.
        findViews();
    }
}
