/*
 * Lets the user pick a bus journey (source city, destination, travel date and pickup point) and
 * passes it to the available_buses screen as Intent extras. When the view is built, the fragment
 * shows today's date and loads the source cities in the background. Typing in either city field
 * narrows the loaded list into a new suggestion adapter. Choosing a source suggestion loads the
 * destinations and pickup points for that source id. The chosen city ids are kept in the text
 * fields' tags, and the search and swap handlers read them from there. Each network reply refills
 * one of the shared lists fromCityList, toCityList or pickuplist, and a swap chains the source
 * load, the destination load and the pickup load in that order.
 */
package com.valneria.busservice;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valneria.busservice.extra.ApiClient;
import com.valneria.busservice.extra.GenericClass;
import com.valneria.busservice.extra.ServiceGenerator;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BusSearchScreen extends Fragment {

    /**
     * Holds the inflated layout; mapping() looks up every widget through it, so it must be
     * assigned before mapping() runs.
     */
    View view;
    AutoCompleteTextView edtFrom, edtTo;
    ImageView imgSwap;
    TextView txtDate, txtDay, txtMonth;
    Calendar calendar;
    private static final String TAG = "BUSSEARCH";
    CardView cardJourney, cardPickup;
    LinearLayout root;
    ProgressDialog progressDialog;
    /**
     * Every source city from the last getFromCity reply; the From watcher reads it to build
     * suggestions and never changes it.
     */
    List<CityModel> fromCityList = new ArrayList<>();
    /**
     * Destinations for the current source id, filled by tocities; it stays empty until a source is
     * chosen or swapped in, so the To field offers no suggestions before that.
     */
    List<CityModel> toCityList = new ArrayList<>();
    /**
     * Backs the pickup spinner; the search reads the spinner's selected position as an index into
     * this list, so the list and the spinner adapter are always replaced together in
     * getPickUpPoint.
     */
    List<CityModel> pickuplist = new ArrayList<>();
    Spinner spnrPickUp;
    Button imgSearch;
    /**
     * fromid and toid record the ids of the last clicked suggestions but are only logged; the
     * search extras read the field tags instead, and pickupid is set when the search runs.
     */
    String fromid = "", toid = "", pickupid = "";
    String date = "";

    public static Fragment newInstance() {
        BusSearchScreen fragment = new BusSearchScreen();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public BusSearchScreen() {
    }

    /**
     * Receives the raw data of whichever reply arrived last; each callback copies it into its own
     * CityModel list straight away, reading the "name" and "id" keys of each map.
     */
    List<Map> list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container adds the returned view itself.
        view = inflater.inflate(R.layout.bus_serach_screen, container, false);
        mapping();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Buses");
    }

    void mapping() {
        // One dialog is created per view and reused by every swap chain.
        progressDialog = new ProgressDialog(getContext());
        root = (LinearLayout) view.findViewById(R.id.root);
        edtFrom = (AutoCompleteTextView) view.findViewById(R.id.edtFrom);
        edtTo = (AutoCompleteTextView) view.findViewById(R.id.edtTo);
        imgSwap = (ImageView) view.findViewById(R.id.imgSwap);
        txtDate = (TextView) view.findViewById(R.id.txtDate);
        txtDay = (TextView) view.findViewById(R.id.txtDay);
        txtMonth = (TextView) view.findViewById(R.id.txtMonth);
        spnrPickUp = (Spinner) view.findViewById(R.id.spnrPick);
        imgSearch = (Button) view.findViewById(R.id.imgSearch);
        calendar = Calendar.getInstance();
        // "EEE" formats the short weekday name and "MMMM" the full month name, both in the default
        // locale.
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEE");
        String currentmnth = new SimpleDateFormat("MMMM").format(calendar.getTime());
        String currentDay = simpleDateformat.format(calendar.getTime());
        // Today is the default journey date, so a search works without opening the picker.
        date = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        // Shows the day of the month without padding: the 7th displays as "7".
        txtDate.setText(String.valueOf(calendar.get(Calendar.DATE)).toString());
        txtDay.setText(currentDay);
        txtMonth.setText(currentmnth);
        // Initial load with isFromSwap false: no dialog is shown and nothing is selected; it only
        // fills fromCityList.
        fromcities(false, "", "");
        cardJourney = (CardView) view.findViewById(R.id.cardJourney);
        cardPickup = (CardView) view.findViewById(R.id.cardPickup);

        cardJourney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the calendar's current value, which is the last picked date
                // because onDateSet writes into the same calendar.
                DatePickerDialog picker1 = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        SimpleDateFormat simpleDateformat1 = new SimpleDateFormat("EEE");
                        calendar.set(Calendar.YEAR, year);
                        // DatePicker months are zero-based like Calendar.MONTH, so the value
                        // passes straight through; picking the third month gives 2.
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
                        // date holds the journey date as yyyy-MM-dd and is what the search sends
                        // as "date"; it is overwritten only when a date is picked.
                        date = format1.format(calendar.getTimeInMillis());
                        String currentMnth = new SimpleDateFormat("MMMM").format(calendar.getTime());
                        String weekday = simpleDateformat1.format(calendar.getTime());
                        Log.e(TAG, dayOfMonth + "  " + weekday + "  " + currentMnth);
                        txtDate.setText(String.valueOf(dayOfMonth).toString());
                        txtDay.setText(weekday);
                        txtMonth.setText(currentMnth);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                // The minimum is now minus 1000 ms, one second earlier, so today stays selectable
                // while all earlier days are blocked.
                picker1.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis() - 1000);
                picker1.show();

            }
        });

        edtFrom.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Matching is a case-insensitive substring test on the name returned by toString:
                // typing "no" keeps "Northfield" and "Lenora". Empty text keeps every city,
                // because every string contains "".
                List<CityModel> filterCityList = new ArrayList<>();
                if (!fromCityList.isEmpty()) {
                    for (CityModel city : fromCityList) {
                        if (city.toString().toLowerCase().contains(s.toString().toLowerCase())) {
                            filterCityList.add(city);
                        }
                    }
                }
                // A new adapter is built on each change; typing clears no tag, so a tag from an
                // earlier selection stays on the field.
                edtFrom.setAdapter(new AreaAdapter(filterCityList, "from"));

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.e("Add Speech", " Data ||| " + edtFrom.getText().toString());
            }
        });
        edtTo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                List<CityModel> filterCityList = new ArrayList<>();
                if (!toCityList.isEmpty()) {
                    for (CityModel city : toCityList) {
                        if (city.toString().toLowerCase().contains(s.toString().toLowerCase())) {
                            filterCityList.add(city);
                        }
                    }
                }
                // Same narrowing over toCityList; the "to" type makes a click fill only the To
                // field.
                edtTo.setAdapter(new AreaAdapter(filterCityList, "to"));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        imgSwap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The From field is checked first, so when both fields are empty the From message
                // is the one shown.
                if (edtFrom.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please enter from city first", Toast.LENGTH_SHORT).show();
                } else if (edtTo.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please enter to city first", Toast.LENGTH_SHORT).show();
                } else if (edtFrom.getText().toString().equals("") && edtTo.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please enter from and to city first", Toast.LENGTH_SHORT).show();
                } else {
                    // A field without a tag (typed, not chosen) stops the swap in the try below. The
                    // tag is set only by choosing a suggestion or by a swap.
                    Log.e(TAG, "1from" + edtFrom.getTag() + "to" + edtTo.getTag());
                    try {
                        // swap by reloading the cities with from and to exchanged
                        String temp1 = edtFrom.getText().toString(), temp2 = edtTo.getText().toString();
                        String tag1 = edtFrom.getTag().toString(), tag2 = edtTo.getTag().toString();
                        // Arguments are crossed: the old destination text becomes the source to
                        // select and the old source text becomes the destination. Both are matched
                        // by exact name against the reloaded lists.
                        fromcities(true, temp2, temp1);
                        Log.e(TAG, "2from" + edtFrom.getTag().toString() + "to" + edtTo.getTag().toString());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // trim makes text made only of spaces count as empty.
                if (TextUtils.isEmpty(edtFrom.getText().toString().trim())) {
                    edtFrom.setError("Source city is required");
                    edtFrom.requestFocus();
                } else if (TextUtils.isEmpty(edtTo.getText().toString().trim())) {
                    edtTo.setError("Destination is required");
                    edtTo.requestFocus();
                } else if (pickuplist != null && !pickuplist.isEmpty() && edtTo.getTag() != null) {
                    if (CheckNetwork.isInternetAvailable(getActivity())) {
                        pickupid = pickuplist.get(spnrPickUp.getSelectedItemPosition()).getId();
                        Log.e(TAG, "From :" + fromid + " To :" + toid + " Date : " + date + " PickUp : " + pickupid);
                        // The ids come from the tags, and the "" + concatenation turns each tag
                        // object into a String extra.
                        startActivity(new Intent(getActivity(), available_buses.class)
                                .putExtra("fromid", "" + edtFrom.getTag())
                                .putExtra("toid", "" + edtTo.getTag())
                                .putExtra("date", date)
                                .putExtra("pickup", pickupid)
                                .putExtra("from", "" + edtFrom.getText().toString())
                                .putExtra("to", "" + edtTo.getText().toString()));
                    } else {
                        // Offline, nothing is launched and the form keeps its state.
                        Toast.makeText(getActivity(), "No Internet Connection", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Reached when no pickup points have loaded or the destination was typed
                    // without choosing a suggestion.
                    Toast.makeText(getActivity(), "Please select city from suggestion", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    // loads the source cities; on a swap, selects fromCity and then loads the destinations for toCity
    void fromcities(final boolean isFromSwap, final String fromCity, final String toCity) {
        // A non-cancelable dialog cannot be dismissed by the user while the chained requests run.
        progressDialog.setMessage("Loading, Please Wait..");
        progressDialog.setCancelable(false);
        // The dialog is shown only for a swap. It stays up through the chained calls and is
        // dismissed in tocities once destinations arrive, or on a failure or when no city matches.
        if (isFromSwap)
            progressDialog.show();
        ApiClient service = ServiceGenerator.createService(ApiClient.class);
        Call<GenericClass> call = service.getFromCity();
        // enqueue runs the request off the main thread, and Retrofit on Android delivers the
        // callbacks on the main thread, so they update views directly.
        call.enqueue(new Callback<GenericClass>() {
            @Override
            public void onResponse(Call<GenericClass> call, Response<GenericClass> response) {
                // Outside a swap the dialog was never shown, so this dismiss only covers that
                // path. On a swap, a response that starts a destination load leaves the dialog for
                // tocities to close.
                if (!isFromSwap)
                    progressDialog.dismiss();
                if (!response.isSuccessful()) {
                    progressDialog.dismiss();
                    Snackbar.make(root, "Something went wrong.!!", Snackbar.LENGTH_LONG).show();
                } else {
                    // A status of "0" shows the server's error_msg; any other status is read as
                    // data.
                    if (!response.body().status.equals("0")) {
                        Gson gson = new Gson();
                        list = response.body().data;
                        Log.e(TAG, gson.toJson(list) + "||" + list.size());
                        // Clearing first makes a reload replace the list instead of appending to
                        // it.
                        fromCityList.clear();
                        for (int i = 0; i < list.size(); i++) {
                            fromCityList.add(new CityModel(list.get(i).get("name").toString(), list.get(i).get("id").toString()));
                        }
                        if (isFromSwap) {
                            boolean matched = false;
                            // The loop does not stop at the first match: if two cities share a
                            // name, each match fills the field and starts a destination load, and
                            // the last reply to arrive decides the result.
                            for (CityModel city : fromCityList) {
                                if (city.getName().equals(fromCity)) {
                                    matched = true;
                                    edtFrom.setText(city.getName());
                                    edtFrom.setTag(city.getId());
                                    edtFrom.dismissDropDown();
                                    Log.e("PHASE-1", (city.getId() + "||" + toCity));
                                    tocities(true, city.getId(), toCity);
                                }
                            }
                            if (!matched)
                                progressDialog.dismiss();
                            // Pickup points are requested for whatever tag the From field holds:
                            // the new id after a match, or the earlier id when no name matched.
                            getPickUpPoint(edtFrom.getTag().toString());
                        }
                    } else {
                        progressDialog.dismiss();
                        Snackbar.make(root, response.body().error_msg, Snackbar.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<GenericClass> call, Throwable t) {
                if (isFromSwap)
                    progressDialog.dismiss();
                t.printStackTrace();
                Snackbar.make(root, "Something went wrong.!!", Snackbar.LENGTH_LONG).show();
            }
        });
    }

    // loads the destination cities for the source city id; on a swap, selects toCity
    void tocities(final boolean isFromSwap, final String id, final String toCity) {
        // id is the source city id; the destinations returned depend on it.
        Log.e(TAG, "ID in To Cities : " + id);
        ApiClient service = ServiceGenerator.createService(ApiClient.class);
        Call<GenericClass> call = service.getToCity(id);
        call.enqueue(new Callback<GenericClass>() {
            @Override
            public void onResponse(Call<GenericClass> call, Response<GenericClass> response) {
                // Checked because calls made outside a swap never showed the dialog.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                if (!response.isSuccessful()) {
                    Snackbar.make(root, "Something went wrong.!!", Snackbar.LENGTH_LONG).show();
                } else {
                    if (!response.body().status.equals("0")) {
                        Gson gson = new Gson();
                        list = response.body().data;
                        Log.e(TAG, gson.toJson(list) + "||" + list.size());
                        toCityList.clear();
                        for (int i = 0; i < list.size(); i++) {
                            toCityList.add(new CityModel(list.get(i).get("name").toString(), list.get(i).get("id").toString()));
                        }
                        if (isFromSwap) {
                            // Exact name match only; with no match, the To text and tag keep their
                            // previous values.
                            for (CityModel city : toCityList) {
                                if (city.getName().equals(toCity)) {
                                    edtTo.setText(city.getName());
                                    edtTo.setTag(city.getId());
                                    edtTo.dismissDropDown();
                                }
                            }
                        }
                        // Pickup points follow the source id, so choosing a source also refreshes
                        // the spinner.
                        getPickUpPoint(id);
                        // The full destination list is attached so the drop-down can offer every
                        // destination before any text is typed.
                        edtTo.setAdapter(new AreaAdapter(toCityList, "to"));

                    } else {
                        Snackbar.make(root, response.body().error_msg, Snackbar.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<GenericClass> call, Throwable t) {
                if (isFromSwap)
                    progressDialog.dismiss();
                t.printStackTrace();
                Snackbar.make(root, "Something went wrong.!!", Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fetches the pickup points for a source city id and rebuilds the spinner. On a failed reply
     * or status "0" it only shows a snackbar and keeps the previous list and adapter.
     */
    void getPickUpPoint(String id) {
        ApiClient service = ServiceGenerator.createService(ApiClient.class);
        Call<GenericClass> call = service.getPickUp(id);
        call.enqueue(new Callback<GenericClass>() {
            @Override
            public void onResponse(Call<GenericClass> call, Response<GenericClass> response) {
                if (!response.isSuccessful()) {
                    Snackbar.make(root, "Something went wrong.!!", Snackbar.LENGTH_LONG).show();
                } else {
                    if (!response.body().status.equals("0")) {
                        Gson gson = new Gson();
                        list = response.body().data;
                        Log.e(TAG, gson.toJson(list) + "||" + list.size());
                        pickuplist.clear();
                        for (int i = 0; i < list.size(); i++) {
                            pickuplist.add(new CityModel(list.get(i).get("name").toString(), list.get(i).get("id").toString()));
                        }
                        // ArrayAdapter shows each item's toString, which is the pickup point's
                        // name.
                        spnrPickUp.setAdapter(new ArrayAdapter<CityModel>(getActivity(), R.layout.support_simple_spinner_dropdown_item, pickuplist));
                    } else {
                        Snackbar.make(root, response.body().error_msg, Snackbar.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<GenericClass> call, Throwable t) {
                t.printStackTrace();
                Snackbar.make(root, "Something went wrong.!!", Snackbar.LENGTH_LONG).show();
            }
        });
    }

    // name and id of a city or pickup point
    class CityModel {
        /**
         * Both values are kept as strings from the reply; AreaAdapter parses id as a number.
         */
        String name, id;

        public CityModel(String name, String id) {
            this.name = name;
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Suggestion adapter over a fixed list. A type of "from" makes a click fill the From field;
     * any other value fills the To field.
     */
    class AreaAdapter extends BaseAdapter implements Filterable {

        List<CityModel> list1;
        TextView txtarea;
        String type;

        public AreaAdapter(List<CityModel> list1, String type) {
            this.list1 = list1;
            this.type = type;
        }

        @Override
        public int getCount() {
            return list1.size();
        }

        @Override
        public Object getItem(int i) {
            return list1.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id must be a decimal integer string, since Long.parseLong throws
            // NumberFormatException otherwise. Its leading zeros are lost: "007" becomes 7, and
            // the tag later set from it is "7".
            return Long.parseLong(list1.get(i).id);
        }

        @Override
        public View getView(final int i, View view, final ViewGroup viewGroup) {
            // A new row is inflated on every call; convertView is not reused.
            view = LayoutInflater.from(getActivity()).inflate(R.layout.row_area, viewGroup, false);
            txtarea = (TextView) view.findViewById(R.id.txtCity);
            txtarea.setText(getItem(i).toString());
            Log.e(TAG, "in view");
            // Selection is handled by this row listener, which sets the text and the tag together,
            // rather than by the field's item-click handling.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e(TAG, "inside click listener");
                    if (type.equals("from")) {
                        // Choosing a source shows the pickup card and starts the destination and
                        // pickup load before the field text changes.
                        cardPickup.setVisibility(View.VISIBLE);
                        fromid = "" + getItemId(i);
                        tocities(false, "" + getItemId(i), "");
                        edtFrom.setText("" + getItem(i).toString());
                        edtFrom.setTag("" + getItemId(i));
                        edtFrom.dismissDropDown();
                        Log.e(TAG, "inside if");
                    } else {
                        Log.e(TAG, "inside else");
                        toid = "" + getItemId(i);
                        edtTo.setText("" + getItem(i).toString());
                        edtTo.setTag("" + getItemId(i));
                        edtTo.dismissDropDown();
                    }
                    Log.e(TAG, "out side if-else");
                    notifyDataSetChanged();
                }
            });
            Log.e(TAG, "outside click listener");

            return view;
        }

        /**
         * Does no narrowing: it reports the whole list size, so the drop-down shows whatever list
         * the adapter was built with. The narrowing happens in the TextWatchers.
         */
        private Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                if (charSequence != null) {
                    int count = getCount();
                    filterResults.count = count;
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Only a non-empty list triggers a refresh; with zero items nothing is published.
                if (filterResults != null && filterResults.count > 0) {
                    Log.e(" Add Speech ", (new Gson().toJson(charSequence)));
                    notifyDataSetChanged();
                }
            }
        };

        @Override
        public Filter getFilter() {
            return filter;
        }

    }

    public static class CheckNetwork {

        private final String TAG = CheckNetwork.class.getSimpleName();

        /**
         * This returns true only when the active network is connected.
         */
        public static boolean isInternetAvailable(Context context) {
            // getActiveNetworkInfo returns null when there is no default network, and that case is
            // reported as offline.
            NetworkInfo info = ((ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();

            if (info == null) {
                Log.d("DEEP", "no internet connection");
                return false;
            } else {
                // A network that exists but is not connected, for example one still connecting,
                // also counts as unavailable.
                if (info.isConnected()) {
                    Log.d("DEEP", " internet connection available...");
                    return true;
                } else {
                    Log.d("DEEP", " internet connection");
                    return false;
                }

            }
        }

    }
}
