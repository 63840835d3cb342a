/*
 * Hosts one fragment at a time in R.id.container, and show() is the only path that swaps it: each
 * bottom-navigation selection builds a fresh fragment and replaces whatever was there. The
 * bookings item gets a Bookings, the account item a MyAccount, and every other item a
 * BusSearchScreen. Bookings nests its two lists in a ViewPager driven by its own child fragment
 * manager and ties them to a TabLayout.
 */
package com.valneria.busservice;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * The main screen. Its bottom navigation switches R.id.container between the bus search, the
 * bookings and My Account; the search shows first.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                if (item.getItemId() == R.id.navBookings) {
                    show(new Bookings());
                } else if (item.getItemId() == R.id.navAccount) {
                    show(MyAccount.newInstance());
                } else {
                    // Every id other than the two above falls through to the search, so a new menu
                    // item without its own branch also opens the search.
                    show(BusSearchScreen.newInstance());
                }
                // Returning true marks the tapped item as selected in the bar.
                return true;
            }
        });
        // After recreation the fragment manager restores the fragment that was showing; replacing
        // it here would throw away that fragment and its state.
        if (savedInstanceState == null) {
            show(BusSearchScreen.newInstance());
        }
    }

    void show(Fragment fragment) {
        // A new instance is passed on every tap, so nothing is reused between tabs. commit() only
        // schedules the transaction, so the fragment appears after the main looper runs it.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * The booked and the cancelled bookings, as two pages. CancelBuses loads its list when its page
     * becomes visible.
     */
    public static class Bookings extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.bookings, container, false);
            ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
            // The child fragment manager is used because the pages belong to this fragment.
            // FragmentPagerAdapter keeps each page it creates there and calls getItem only for
            // positions it has not yet made.
            pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
                @Override
                public Fragment getItem(int position) {
                    // Position 0 is the booked list and every other position, here only 1, is the
                    // cancelled list.
                    return position == 0 ? new BookedBuses() : new CancelBuses();
                }

                @Override
                public int getCount() {
                    // Must stay in step with getItem and getPageTitle, which single out only
                    // position 0.
                    return 2;
                }

                @Override
                public CharSequence getPageTitle(int position) {
                    return position == 0 ? "Booked" : "Cancelled";
                }
            });
            ((TabLayout) view.findViewById(R.id.tabs)).setupWithViewPager(pager);
            // Set on each view creation, so the title comes back whenever this tab is opened
            // again.
            getActivity().setTitle("My Bookings");
            return view;
        }
    }
}
