/*
 * Checks the app's start and its bottom navigation under Robolectric. The splash hands over to
 * HomeActivity with the bus search showing, and each navigation item puts its fragment into
 * R.id.container, with the views a signed-out user sees.
 */
package com.valneria.busservice;

import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeActivityTest extends AppTest {

    @Test
    public void splashLeadsToHomeWithTheBusSearch() throws Exception {
        Robolectric.buildActivity(SplashScreen.class).setup();
        // idleFor moves the main looper's clock 2 seconds ahead and runs whatever the splash
        // posted within that span. A longer delay there would leave no HomeActivity to find.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        HomeActivity home = next(HomeActivity.class);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof BusSearchScreen);
        assertEquals("Buses", home.getTitle());
    }

    @Test
    public void navigationShowsEachScreenWithLoginLinksWhenSignedOut() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        BottomNavigationView navigation = home.findViewById(R.id.navigation);

        navigation.setSelectedItemId(R.id.navBookings);
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeActivity.Bookings);
        Fragment bookings = home.getSupportFragmentManager().findFragmentById(R.id.container);
        // The two bookings pages are added as child fragments after Bookings itself appears, hence
        // a second wait. Signed out, each page shows its no-data text.
        waitFor(() -> bookings.getChildFragmentManager().getFragments().size() == 2);
        for (Fragment page : bookings.getChildFragmentManager().getFragments()) {
            assertEquals(View.VISIBLE, page.getView().findViewById(R.id.txtNodata).getVisibility());
        }
        assertTrue(bookings.getChildFragmentManager().getFragments().get(0) instanceof BookedBuses);

        navigation.setSelectedItemId(R.id.navAccount);
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MyAccount);
        // Signed out, the account screen shows the login card and hides the logout one.
        assertEquals(View.VISIBLE, home.findViewById(R.id.cardLogin).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.cardLogout).getVisibility());

        navigation.setSelectedItemId(R.id.navBuses);
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof BusSearchScreen);
    }
}
