/*
 * Shows the signed-in user's bus bookings in a list and lets the user open each booking's invoice
 * or cancel it. Each time the view is created or the fragment resumes, mapping() binds the views
 * and reads the login flag from shared preferences. It then shows either a login/sign-up prompt or
 * the result of getBookedList(). getBookedList() sends the stored user id to the server, turns
 * each returned row into a BookedModel and hands the list to BookedAdapter. Cancelling goes
 * through a confirmation dialog to cancleBooking(), which fetches the list again when the server
 * accepts the cancellation.
 */
package com.valneria.busservice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valneria.busservice.extra.ApiClient;
import com.valneria.busservice.extra.BookedModel;
import com.valneria.busservice.extra.Config;
import com.valneria.busservice.extra.GenericClass;
import com.valneria.busservice.extra.ServiceGenerator;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BookedBuses extends Fragment {

    RelativeLayout root;
    View view;
    RecyclerView recBooked;
    SharedPreferences pref;
    /**
     * Raw rows from the last successful fetch, one map per booking keyed by the server's field
     * names; replaced on every such fetch.
     */
    List<Map> list = new ArrayList<>();
    /**
     * Rebuilt from list on each fetch and passed straight to a new BookedAdapter, so the adapter
     * holds this same list object.
     */
    List<BookedModel> listBooked;
    String TAG = "BOOKED BUSES";
    LinearLayout txtNodata;
    TextView txtLogin, txtSignUp;

    public BookedBuses() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept in a field because mapping() looks up views on it again from
        // onResume.
        view = inflater.inflate(R.layout.booked_list, container, false);
        mapping();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running mapping() again re-reads the login flag, so coming back from the Login or SignUp
        // screen switches the prompt to the list and starts a fresh fetch.
        mapping();
    }

    void mapping() {

        root = (RelativeLayout) view.findViewById(R.id.root);
        recBooked = (RecyclerView) view.findViewById(R.id.recBooked);
        txtNodata = (LinearLayout) view.findViewById(R.id.txtNodata);
        txtLogin = (TextView) view.findViewById(R.id.txtLogin);
        txtSignUp = (TextView) view.findViewById(R.id.txtSignup);

        // pref must be assigned before getBookedList() runs, because that method reads the user id
        // from it.
        pref = getActivity().getSharedPreferences(Config.PREF_NAME, Context.MODE_PRIVATE);

        // A missing IS_LOGIN entry counts as logged out.
        if (pref.getBoolean(Config.IS_LOGIN, false)) {

            // The fetch is asynchronous, so the list is made visible at once and stays empty until
            // the response arrives.
            getBookedList();
            txtNodata.setVisibility(View.GONE);
            recBooked.setVisibility(View.VISIBLE);

        } else {

            txtNodata.setVisibility(View.VISIBLE);
            recBooked.setVisibility(View.GONE);

        }

        txtLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), Login.class));
            }
        });

        txtSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fromLogin extra is false here, as the sign-up screen is opened from this
                // list rather than from the login screen.
                startActivity(new Intent(getActivity(), SignUp.class).putExtra("fromLogin", false));
            }
        });

    }

    void getBookedList() {


        ApiClient apiClient = ServiceGenerator.createService(ApiClient.class);

        // If no USER_ID is stored, an empty string is sent as the user id.
        Call<GenericClass> call = apiClient.getBookedList(pref.getString("USER_ID", "").toString());
        call.enqueue(new Callback<GenericClass>() {

            @Override
            public void onResponse(Call<GenericClass> call, Response<GenericClass> response) {

                // A non-2xx HTTP response gets a generic message and leaves the current list as it
                // is.
                if (!response.isSuccessful()) {

                    Snackbar.make(root, "Something went wrong.!!", Snackbar.LENGTH_LONG).show();

                } else {

                    // A status of "0" is the server's failure signal and its error_msg is shown;
                    // any other status value is treated as success.
                    if (!response.body().status.equals("0")) {

                        list = response.body().data;

                        Log.e(TAG, new Gson().toJson(list) + "||" + list.size());

                        listBooked = new ArrayList<>();

                        for (int i = 0; i < list.size(); i++) {

                            // Every row must contain all ten keys, since each value is read with
                            // get(key).toString() and a missing key throws a NullPointerException.
                            listBooked.add(new BookedModel(
                                    list.get(i).get("id").toString(),
                                    list.get(i).get("transaction_status").toString(),
                                    list.get(i).get("scity_name").toString(),
                                    list.get(i).get("dcity_name").toString(),
                                    list.get(i).get("pickup_point").toString(),
                                    list.get(i).get("booking_date").toString(),
                                    list.get(i).get("bus_name").toString(),
                                    list.get(i).get("invoice").toString(),
                                    list.get(i).get("start_time").toString(),
                                    list.get(i).get("cancel_available").toString()
                            ));

                        }

                        // A new layout manager and a new adapter are set on each fetch, replacing
                        // whatever the list showed before.
                        recBooked.setLayoutManager(new LinearLayoutManager(getActivity()));
                        recBooked.setAdapter(new BookedAdapter(listBooked));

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

    /**
     * Asks the server to cancel one booking by id; the id comes from the row whose cancel button
     * was confirmed.
     */
    void cancleBooking(String BookingId) {

        ApiClient apiClient = ServiceGenerator.createService(ApiClient.class);
        Call<GenericClass> call = apiClient.canclebooking(BookingId);
        call.enqueue(new Callback<GenericClass>() {
            @Override
            public void onResponse(Call<GenericClass> call, Response<GenericClass> response) {

                if (!response.isSuccessful()) {

                    Snackbar.make(root, "Something went wrong.!!", Snackbar.LENGTH_LONG).show();

                } else {

                    // Same status rule as getBookedList(): anything other than "0" means the
                    // cancellation went through.
                    if (!response.body().status.equals("0")) {

                        // Fetching again redraws the list, so the cancelled booking's new status
                        // and cancel flag appear.
                        getBookedList();


                        // On success the server's error_msg field is still the text shown, as it
                        // carries the response message in both cases.
                        Snackbar.make(root, response.body().error_msg, Snackbar.LENGTH_LONG).show();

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

    /**
     * Binds each BookedModel to one row_bus_status row, including invoice and cancel click
     * handling.
     */
    class BookedAdapter extends RecyclerView.Adapter<BookedAdapter.ViewHolder> {

        List<BookedModel> list;

        public BookedAdapter(List<BookedModel> list) {
            this.list = list;
        }

        @Override
        public BookedAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.row_bus_status, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }


        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // Declared final so the invoice and cancel listeners below can capture this row's
            // model.
            final BookedModel obj = list.get(position);

            Date date = null;
            try {
                // booking_date must use the yyyy-MM-dd pattern; the parsed date is then formatted
                // three ways in the device's default locale.
                date = new SimpleDateFormat("yyyy-MM-dd").parse(obj.getBookdate());

                SimpleDateFormat day = new SimpleDateFormat("EEEE");
                SimpleDateFormat month = new SimpleDateFormat("MMM yyyy");

                String strMonth = month.format(date);
                String strDay = day.format(date);

                // The same variable is reused for the two-digit day of month, so txtDate gets just
                // the day number, txtDay the full weekday name and txtYear the short month with
                // the year.
                day = new SimpleDateFormat("dd");
                String strdate = day.format(date);

                holder.txtDate.setText(strdate);
                holder.txtDay.setText(strDay);
                holder.txtYear.setText(strMonth);
                holder.txtPickUp.setText(obj.getPickup().toString());
                // A paid booking reads CONFIRMED; any other transaction status is shown as it is.
                holder.txtComplete.setText(obj.getStatus().equalsIgnoreCase("SUCCESS") ? "CONFIRMED" : obj.getStatus().toUpperCase());
                holder.txtSD.setText(obj.getSource().toString() + " - " + obj.getDestination().toString());
                holder.txtName.setText(obj.getBusname().toString());
                holder.txtStartTime.setText(obj.getStart_time());

                holder.relInvoice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The invoice address is encoded as the url parameter of the Google Docs
                        // viewer, so the WebView renders the document instead of downloading it.
                        startActivity(new Intent(getActivity(), WebViewActivity.class)
                                .putExtra(Config.url, "https://docs.google.com/viewer?url=" + Uri.encode(obj.getUrl())));

                    }
                });

                // Logs the raw cancel flag with a trailing marker, so an empty value still shows
                // up in the log.
                Log.e("SAM", obj.getCancel_available().toString() + "||");

                // Only the exact string "1" shows the button; both branches set visibility because
                // recycled holders keep the state of the row they showed before.
                if (obj.getCancel_available().toString().equals("1")) {
                    holder.btnCancel.setVisibility(View.VISIBLE);
                } else {
                    holder.btnCancel.setVisibility(View.GONE);
                }

                // The listener is attached even when the button is hidden; it only fires for rows
                // whose button is visible.
                holder.btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle("Cancel Booking")

                                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int which) {
                                        // The request goes out only after the user confirms; NO
                                        // just closes the dialog.
                                        cancleBooking(obj.getId());
                                    }

                                })

                                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                })
                                .create();

                        // The message is set on the built dialog instead of the builder, and it
                        // shows the same way.
                        alertDialog.setMessage("Do You want to cancel booking.?");
                        alertDialog.show();
                    }
                });


            } catch (ParseException e) {
                // Every binding step is inside the try, so a date that fails to parse leaves this
                // row's text fields, listeners and button unset, not just its date.
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            // The count comes from the list given to the constructor; it changes only when
            // getBookedList() supplies a new adapter.
            return list.size();
        }

        /**
         * Looks up each row's views once when the holder is created, so onBindViewHolder only sets
         * values on them.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            TextView txtDate, txtDay, txtYear, txtPickUp, txtComplete, txtSD, txtName, txtStartTime;
            Button btnCancel;
            RelativeLayout relInvoice;

            public ViewHolder(View itemView) {
                super(itemView);

                txtDate = (TextView) itemView.findViewById(R.id.txtDate);
                txtDay = (TextView) itemView.findViewById(R.id.txtDay);
                txtYear = (TextView) itemView.findViewById(R.id.txtYear);
                txtPickUp = (TextView) itemView.findViewById(R.id.txtPickUp);
                txtComplete = (TextView) itemView.findViewById(R.id.txtComplete);
                txtSD = (TextView) itemView.findViewById(R.id.txtSD);
                txtName = (TextView) itemView.findViewById(R.id.txtName);
                btnCancel = (Button) itemView.findViewById(R.id.btnCancel);
                relInvoice = (RelativeLayout) itemView.findViewById(R.id.relInvoice);
                txtStartTime = (TextView) itemView.findViewById(R.id.txtStartTime);

            }
        }
    }

}
