/*
 * Covers searching, booking, paying and the two booking lists against BackendServer. Bus rows are
 * bound by hand through their adapters. The web page's part of booking is replayed over plain
 * HTTP: the test fetches the page the WebView was told to load, posts its form back to the server,
 * then calls the Javapay method named in the server's answer, as the page's script would. The
 * booked and bookings helpers create and read bookings directly through the server and the API, so
 * the list screens can be checked against known server data.
 */
package com.valneria.busservice;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.valneria.busservice.extra.ApiClient;
import com.valneria.busservice.extra.BookedModel;
import com.valneria.busservice.extra.Config;
import com.valneria.busservice.extra.ServiceGenerator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Available buses, booking and paying in the web page, and the booked and cancelled lists. */
public class BookingTest extends AppTest {
    /**
     * Two days ahead, so the travel date lies in the future whatever day the tests run. It is
     * computed once when the class loads.
     */
    static final LocalDate DAY = LocalDate.now().plusDays(2);

    available_buses buses() throws Exception {
        available_buses buses = Robolectric.buildActivity(available_buses.class, new Intent()
                .putExtra("fromid", "1").putExtra("toid", "2").putExtra("date", DAY.toString()).putExtra("pickup", "1")
                .putExtra("from", "Pune").putExtra("to", "Mumbai")).setup().get();
        // The adapter is set only once the server's answer has arrived.
        waitFor(() -> buses.recBuslist.getAdapter() != null);
        return buses;
    }

    /** The view of row position of recycler, bound as RecyclerView binds it. */
    static View row(RecyclerView recycler, int position) {
        RecyclerView.Adapter adapter = recycler.getAdapter();
        // createViewHolder and bindViewHolder run the adapter's own create and bind code, so the
        // row carries the adapter's click listeners without being laid out on screen.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Confirms the latest shown dialog, which must be a support AlertDialog or the cast fails.
     */
    static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static String http(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A null form leaves this a GET; otherwise setDoOutput turns the request into a POST of
        // the form body.
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading the input stream throws IOException on an error status, which fails the test.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Does the WebView's part: loads the booking page from the server, submits it and calls its answer. */
    static void bookInWebView(WebViewActivity activity) throws Exception {
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webView1));
        // The loaded URL starts with the app's own host plus BackendServer.BASE; replacing that
        // prefix with busservice.baseUrl sends the request to this test's server instead.
        String url = web.getLastLoadedUrl().replace("https://booking.example" + BackendServer.BASE, System.getProperty("busservice.baseUrl"));
        String page = http(url, null);
        // seats=1 books one seat. Every hidden input of the page is appended after it, with name
        // and value exactly as written and no URL encoding.
        StringBuilder form = new StringBuilder("seats=1");
        Matcher hidden = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
        while (hidden.find()) {
            form.append('&').append(hidden.group(1)).append('=').append(hidden.group(2));
        }
        // The action is a bare word resolved against the page's directory: a page at
        // base/dir/page?a=1 with action x posts to base/dir/x.
        Matcher action = Pattern.compile("action=\"(\\w+)\"").matcher(page);
        assertTrue(action.find());
        String answer = http(url.substring(0, url.lastIndexOf('/') + 1) + action.group(1), form.toString());
        // The first bridge call found in the reply decides whether success or fail is invoked.
        Matcher call = Pattern.compile("Android\\.(success|fail)\\(\\)").matcher(answer);
        assertTrue(call.find());
        // The object the app registered under the name "Android", cast to the app's Javapay.
        WebViewActivity.Javapay android = (WebViewActivity.Javapay) web.getJavascriptInterface("Android");
        if (call.group(1).equals("success")) {
            android.success();
        } else {
            android.fail();
        }
    }

    List<Map> bookings(String cid, boolean cancelled) throws Exception {
        ApiClient api = ServiceGenerator.createService(ApiClient.class);
        // data holds the server's rows as maps; cancelled=true reads the cancelled list instead of
        // the booked one.
        return (cancelled ? api.getCancleList(cid) : api.getBookedList(cid)).execute().body().data;
    }

    /** Books a seat for cid on the server, paid, as the booking page does. */
    String booked(String cid) throws Exception {
        // With paying off, the server treats the payment as failed and stores nothing, as
        // bookingFailsUnpaidAndIsStoredOncePaid shows. This post skips both the app and the web
        // view.
        server.setPaying(true);
        http(System.getProperty("busservice.baseUrl") + "bookSeats",
                "from=1&to=2&pickup=1&time=101&seats=1&date=" + DAY + "&cid=" + cid);
        // Assumes the account has no other booking, so row 0 is the one just made.
        return bookings(cid, false).get(0).get("invoice").toString();
    }

    @Test
    public void availableBusesListsTheRouteAndAsksToLoginBeforeBooking() throws Exception {
        available_buses buses = buses();
        assertEquals(2, buses.recBuslist.getAdapter().getItemCount());
        View row = row(buses.recBuslist, 0);
        assertEquals("Shivneri Volvo", text(row, R.id.txtName));
        assertEquals("06:00 AM", text(row, R.id.txtPick));
        assertEquals("3h 30m", text(row, R.id.txtTrip));
        assertEquals("40 Seats", text(row, R.id.txtSeat));
        assertEquals("INR 550", text(row, R.id.txtPrice));
        // While signed out, tapping a bus asks the user to log in, and confirming opens Login.
        row.performClick();
        yes();
        next(Login.class);

        String cid = signedIn("9800000011", "secret11");
        // The same bound row, clicked again after sign-in, now opens the booking page with the
        // user's id as cid.
        row.performClick();
        WebViewActivity web = next(WebViewActivity.class);
        // The page address carries the search's route, date and pickup, the bus's time 101 and the
        // signed-in id.
        assertEquals("https://booking.example/beta/index.php/service/service_v1/getBookedSheetWebview?from=1&to=2&date=" + DAY
                + "&pickup=1&time=101&cid=" + cid, web.getIntent().getStringExtra(Config.url));
    }

    @Test
    public void bookingFailsUnpaidAndIsStoredOncePaid() throws Exception {
        String cid = signedIn("9800000012", "secret12");
        // Row 1 is the second bus. Paying is still off, so this first attempt must end on PayFail.
        View row = row(buses().recBuslist, 1);
        row.performClick();
        bookInWebView(next(WebViewActivity.class));
        next(PayFail.class);
        assertTrue(bookings(cid, false).isEmpty());

        server.setPaying(true);
        row.performClick();
        bookInWebView(next(WebViewActivity.class));
        // Pressing back on the success screen leads home.
        next(PaySuccess.class).onBackPressed();
        next(HomeActivity.class);
        List<Map> booked = bookings(cid, false);
        assertEquals(1, booked.size());
        assertEquals("Asiad Express", booked.get(0).get("bus_name"));
    }

    Fragment bookingPage(int position) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.navBookings).performClick();
        // The tab's fragment commits asynchronously, so the test waits until the pager exists.
        waitFor(() -> home.findViewById(R.id.pager) != null);
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(position);
        Fragment bookings = home.getSupportFragmentManager().findFragmentById(R.id.container);
        // With only two pages, the pager keeps the current page's neighbour as well, so both pages
        // are created; the test then takes the one at index position.
        waitFor(() -> bookings.getChildFragmentManager().getFragments().size() == 2);
        return bookings.getChildFragmentManager().getFragments().get(position);
    }

    @Test
    public void bookedListShowsTheBookingOpensItsInvoiceAndCancelsIt() throws Exception {
        String cid = signedIn("9800000013", "secret13");
        String invoice = booked(cid);
        BookedBuses page = (BookedBuses) bookingPage(0);
        waitFor(() -> page.recBooked.getAdapter() != null);
        View row = row(page.recBooked, 0);
        // The date is split over three views, day of month, weekday and month with year, all
        // formatted in the default locale.
        assertEquals(DAY.format(DateTimeFormatter.ofPattern("dd")), text(row, R.id.txtDate));
        assertEquals(DAY.format(DateTimeFormatter.ofPattern("EEEE")), text(row, R.id.txtDay));
        assertEquals(DAY.format(DateTimeFormatter.ofPattern("MMM yyyy")), text(row, R.id.txtYear));
        assertEquals("CONFIRMED", text(row, R.id.txtComplete));
        assertEquals("Pune - Mumbai", text(row, R.id.txtSD));
        assertEquals("Shivneri Volvo", text(row, R.id.txtName));
        assertEquals("Swargate", text(row, R.id.txtPickUp));
        assertEquals("06:00 AM", text(row, R.id.txtStartTime));

        // The invoice opens in the web view through a viewer address that carries the URL-encoded
        // invoice link as its parameter.
        row.findViewById(R.id.relInvoice).performClick();
        assertEquals("https://docs.google.com/viewer?url=" + URLEncoder.encode(invoice, "UTF-8"),
                next(WebViewActivity.class).getIntent().getStringExtra(Config.url));

        assertEquals(View.VISIBLE, row.findViewById(R.id.btnCancel).getVisibility());
        row.findViewById(R.id.btnCancel).performClick();
        yes();
        // The row disappears once the server has confirmed the cancel.
        waitFor(() -> page.recBooked.getAdapter().getItemCount() == 0);
        assertEquals(1, bookings(cid, true).size());

        // A hand-made model with status FAILED checks that the row shows whatever status text it
        // is given.
        page.recBooked.setAdapter(page.new BookedAdapter(Arrays.asList(new BookedModel("9", "FAILED", "Pune", "Mumbai",
                "Swargate", DAY.toString(), "Shivneri Volvo", invoice, "06:00 AM", "0"))));
        assertEquals("FAILED", text(row(page.recBooked, 0), R.id.txtComplete));
    }

    @Test
    public void cancelledPageListsTheCancelledBooking() throws Exception {
        String cid = signedIn("9800000014", "secret14");
        booked(cid);
        // Cancelled through the API, so only the list screen is under test.
        ServiceGenerator.createService(ApiClient.class).canclebooking(bookings(cid, false).get(0).get("id").toString()).execute();
        CancelBuses page = (CancelBuses) bookingPage(1);
        waitFor(() -> page.recCancle.getAdapter() != null);
        View row = row(page.recCancle, 0);
        assertEquals("CANCELLED", text(row, R.id.txtComplete));
        assertEquals("Pune - Mumbai", text(row, R.id.txtSD));
        // Cancelled rows hide the cancel button.
        assertEquals(View.GONE, row.findViewById(R.id.btnCancel).getVisibility());
    }

    @Test
    public void cancelledPageMadeVisibleBeforeItsViewListsAfterALogin() throws Exception {
        String cid = signedIn("9800000015", "secret15");
        booked(cid);
        ServiceGenerator.createService(ApiClient.class).canclebooking(bookings(cid, false).get(0).get("id").toString()).execute();
        // Signing out here means the page is first shown without a user.
        prefs().edit().clear().commit();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        CancelBuses page = new CancelBuses();
        // Marked visible before it has a view, as the pager can do. While signed out, the page
        // must show its no-data text.
        page.setUserVisibleHint(true);
        home.get().show(page);
        waitFor(page::isResumed);
        assertEquals(View.VISIBLE, page.txtNodata.getVisibility());

        page.txtLogin.performClick();
        Login login = next(Login.class);
        fill(login, R.id.btnLogin, AccountTest.LOGIN, "9800000015", "secret15");
        waitFor(login::isFinishing);
        // Cycling the activity through stop and resume lets the page load its list now that
        // preferences hold a user.
        home.pause().stop().restart().start().resume();
        waitFor(() -> page.recCancle.getAdapter() != null);
        assertEquals(1, page.recCancle.getAdapter().getItemCount());
    }
}
