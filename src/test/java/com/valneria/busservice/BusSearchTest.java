/*
 * Drives the bus search fragment that HomeActivity shows in R.id.container as a user would: typing
 * into the From and To fields, tapping suggestions, reading the pickup spinner, and using the date
 * dialog and the swap and search images. search() builds the activity and returns the fragment
 * once its source cities are in. route() builds on search() to pick Pune to Mumbai, and choose()
 * and suggestions() work the autocomplete fields through their adapters. The names and ids
 * asserted (Pune 1, Mumbai 2, Swargate 1, Dadar, Goa) are the data the tests expect the screen to
 * receive.
 */
package com.valneria.busservice;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The bus search of HomeActivity against the server's cities, routes and pickup points. */
public class BusSearchTest extends AppTest {

    /**
     * setup() takes the activity through create, start and resume. The wait on fromCityList keeps
     * a test from typing before there are source cities to suggest.
     */
    BusSearchScreen search() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        BusSearchScreen search = (BusSearchScreen) home.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor(() -> !search.fromCityList.isEmpty());
        return search;
    }

    static List<String> suggestions(AutoCompleteTextView field) {
        List<String> names = new ArrayList<>();
        // The adapter is read again on each pass. A null adapter, as before any list is set, gives
        // an empty list instead of failing.
        for (int i = 0; field.getAdapter() != null && i < field.getAdapter().getCount(); i++) {
            names.add(field.getAdapter().getItem(i).toString());
        }
        return names;
    }

    /** Types text into field and taps its first suggestion. */
    static void choose(AutoCompleteTextView field, String text) {
        // Needs a non-null adapter with at least one match after setText, or getView(0) fails. The
        // tests rely on a click on the first row's view acting as picking that suggestion.
        field.setText(text);
        ListAdapter adapter = field.getAdapter();
        adapter.getView(0, null, (ViewGroup) field.getParent()).performClick();
    }

    /** Chooses Pune to Mumbai and waits for the destinations and pickup points. */
    BusSearchScreen route() throws Exception {
        BusSearchScreen search = search();
        choose(search.edtFrom, "pu");
        // Choosing a source loads its destinations and pickup points. edtTo has nothing to suggest
        // until toCityList fills, so this wait must come before the second choice.
        waitFor(() -> !search.toCityList.isEmpty() && search.spnrPickUp.getAdapter() != null);
        choose(search.edtTo, "mum");
        return search;
    }

    @Test
    public void searchOpensTheBusesOfTheChosenCitiesDateAndPickup() throws Exception {
        BusSearchScreen search = search();
        // Upper-case MU here and lower-case pu and mum below are expected to find the same cities,
        // so matching must ignore case.
        search.edtFrom.setText("MU");
        assertEquals(Arrays.asList("Mumbai"), suggestions(search.edtFrom));
        choose(search.edtFrom, "pu");
        waitFor(() -> !search.toCityList.isEmpty() && search.spnrPickUp.getAdapter() != null);
        // The spinner's first pickup point is the one selected without any tap.
        assertEquals("Swargate", search.spnrPickUp.getSelectedItem().toString());
        choose(search.edtTo, "mum");
        LocalDate day = LocalDate.now().plusDays(3);
        search.cardJourney.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0 while LocalDate counts from 1: for day 5 of month
        // 3, getMonthValue() gives 3 and updateDate gets (year, 2, 5).
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // txtDate shows only the day of month, so day 5 is expected as "5".
        waitFor(() -> search.txtDate.getText().toString().equals("" + day.getDayOfMonth()));

        search.imgSearch.performClick();
        // The search opens available_buses with the ids of the chosen cities and pickup point. The
        // date is in LocalDate's yyyy-MM-dd form.
        available_buses buses = next(available_buses.class);
        assertEquals("1", buses.fromid);
        assertEquals("2", buses.toid);
        assertEquals(day.toString(), buses.date);
        assertEquals("1", buses.pickupid);
        assertEquals("Pune to Mumbai", buses.getTitle());
    }

    @Test
    public void typingInToNarrowsTheDestinations() throws Exception {
        BusSearchScreen search = search();
        choose(search.edtFrom, "pu");
        // Pune is expected to have exactly two destinations, and only Goa matches GO.
        waitFor(() -> search.toCityList.size() == 2);
        search.edtTo.setText("GO");
        assertEquals(Arrays.asList("Goa"), suggestions(search.edtTo));
    }

    @Test
    public void swapExchangesFromAndTo() throws Exception {
        BusSearchScreen search = route();
        // Swapping exchanges both the texts and the tags, which hold the chosen cities' ids. It
        // then reloads the pickup points for the new source, whose first is Dadar.
        search.imgSwap.performClick();
        waitFor(() -> search.edtTo.getText().toString().equals("Pune"));
        assertEquals("Mumbai", search.edtFrom.getText().toString());
        assertEquals("2", search.edtFrom.getTag());
        assertEquals("1", search.edtTo.getTag());
        waitFor(() -> search.pickuplist.get(0).getName().equals("Dadar"));

        // A To typed by hand rather than picked from the suggestions leaves From as it was. The
        // wait on progressDialog lets any loading settle before that is checked.
        search.edtTo.setText("Pune City");
        search.imgSwap.performClick();
        waitFor(() -> !search.progressDialog.isShowing());
        assertEquals("Mumbai", search.edtFrom.getText().toString());
    }

    @Test
    public void aTypedDestinationIsNeitherSearchedNorSwapped() throws Exception {
        BusSearchScreen search = search();
        choose(search.edtFrom, "pu");
        waitFor(() -> search.spnrPickUp.getAdapter() != null);
        // Typed without a tap on a suggestion, the destination counts as not chosen. Search then
        // only toasts and starts no activity, and swap leaves both fields as they are.
        search.edtTo.setText("Mumbai");
        search.imgSearch.performClick();
        assertEquals("Please select city from suggestion", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        search.imgSwap.performClick();
        assertEquals("Pune", search.edtFrom.getText().toString());
        assertEquals("Mumbai", search.edtTo.getText().toString());
    }

    @Test
    public void searchNeedsAFromCityChosenFromTheSuggestions() throws Exception {
        BusSearchScreen search = search();
        search.imgSearch.performClick();
        // An empty From is caught first and marked on the field rather than in a toast. After
        // that, Pune typed by hand fails the suggestion check just as a typed To does.
        assertEquals("Source city is required", search.edtFrom.getError());
        search.edtFrom.setText("Pune");
        search.edtTo.setText("Mumbai");
        search.imgSearch.performClick();
        assertEquals("Please select city from suggestion", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void searchWithoutAConnectedNetworkSaysSo() throws Exception {
        BusSearchScreen search = route();
        ConnectivityManager connectivity = (ConnectivityManager) search.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are detailed state, type, subtype, isAvailable and state. Marking the
        // network available yet disconnected means the screen must go by the connection state, not
        // by availability.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        search.imgSearch.performClick();
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
