/*
 * Lists the buses for a route and date chosen on an earlier screen and opens a booking page for
 * the bus the user taps. onCreate reads the route names, ids, date and pickup id from the intent;
 * mapping then binds the views and the preferences file and starts getBusList, which fetches the
 * list from the server asynchronously. The callback turns each returned map into a BusModel and
 * installs RecyclerAdapter. A tap asks a logged-out user to log in; otherwise it builds a booking
 * URL and opens it in WebViewActivity.
 */
package com.valneria.busservice;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valneria.busservice.extra.ApiClient;
import com.valneria.busservice.extra.Config;
import com.valneria.busservice.extra.GenericClass;
import com.valneria.busservice.extra.ServiceGenerator;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class available_buses extends AppCompatActivity {
    private static final String TAG = "AVAILABLE BUSES";
    RecyclerView recBuslist;
    /**
     * Parsed rows are only ever appended to this list, and the adapter is given this same list
     * object.
     */
    List<BusModel> listBuses = new ArrayList<>();
    /**
     * Raw rows from the response body, each a map from a field name to its value.
     */
    List<Map> list;
    RelativeLayout root;
    SharedPreferences pref;
    /**
     * fromid, toid, date and pickupid are sent with the bus-list request and reused in the booking
     * URL; from and to only form the title.
     */
    String fromid, toid, date, pickupid, from, to;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_available_buses);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        from = getIntent().getStringExtra("from");
        to = getIntent().getStringExtra("to");
        fromid = getIntent().getStringExtra("fromid");
        toid = getIntent().getStringExtra("toid");
        date = getIntent().getStringExtra("date");
        pickupid = getIntent().getStringExtra("pickup");
        // For example, from "A" and to "B" give the title "A to B".
        setTitle(from+" to "+to);
        mapping();
    }

    /**
     * The views and pref must be bound before getBusList, because its callback posts Snackbars on
     * root and the row click handler reads pref.
     */
    void mapping() {
        recBuslist = (RecyclerView) findViewById(R.id.recBuslist);
        root = (RelativeLayout) findViewById(R.id.root);
        pref = getSharedPreferences(Config.PREF_NAME, MODE_PRIVATE);
        recBuslist.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        getBusList();
    }

    void getBusList() {
        // The dialog cannot be cancelled, so it blocks the screen until onResponse or onFailure
        // dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading, Please Wait..");
        progressDialog.setCancelable(false);
        progressDialog.show();
        Log.e(TAG, "From :" + fromid + " To :" + toid + " Date : " + date + " PickUp : " + pickupid);
        Call<GenericClass> call = ServiceGenerator.createService(ApiClient.class).getBusList(fromid, toid, date, pickupid);
        call.enqueue(new Callback<GenericClass>() {
            @Override
            public void onResponse(Call<GenericClass> call, Response<GenericClass> response) {
                progressDialog.dismiss();
                if (response.isSuccessful()) {
                    // Status "0" marks a server-side rejection, and its error_msg is shown; any
                    // other status is read as carrying a data list.
                    if (!response.body().status.equals("0")) {
                        list = response.body().data;
                        Log.e(TAG, new Gson().toJson(list) + "||" + list.size());
                        // Every map must hold non-null id, car_name, pickup_time, trip_time,
                        // total_seat, description and price values, since toString is called on
                        // each lookup.
                        for (int i = 0; i < list.size(); i++) {
                            listBuses.add(new BusModel(list.get(i).get("id").toString(), list.get(i).get("car_name").toString(), list.get(i).get("pickup_time").toString()
                                    , list.get(i).get("trip_time").toString(), list.get(i).get("total_seat").toString(),
                                    list.get(i).get("description").toString(), list.get(i).get("price").toString()));
                        }
                        // The layout manager and adapter are set only after a successful response,
                        // so the list stays blank after a rejection or a failure; an empty data
                        // list gives an empty list.
                        recBuslist.setLayoutManager(new LinearLayoutManager(available_buses.this));
                        recBuslist.setAdapter(new RecyclerAdapter(listBuses));
                    } else {
                        Snackbar.make(root, response.body().error_msg, Snackbar.LENGTH_LONG).show();
                    }

                } else
                    Snackbar.make(root, "Something went wrong.!!", Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(Call<GenericClass> call, Throwable t) {
                progressDialog.dismiss();
                t.printStackTrace();
                Snackbar.make(root, "Something went wrong.!!", Snackbar.LENGTH_LONG).show();
            }
        });
    }

    class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {
        /**
         * This is the same list object that was passed to the constructor, not a copy, so the row
         * count and contents follow listBuses.
         */
        List<BusModel> list;

        public RecyclerAdapter(List<BusModel> list) {
            this.list = list;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(available_buses.this).inflate(R.layout.row_buses, viewGroup, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            // Declared final so the click listener created below can read this row's id.
            final BusModel obj = list.get(i);
            viewHolder.txtName.setText(obj.getName());
            viewHolder.txtPickUp.setText(obj.getPickuptime());
            viewHolder.txtTrip.setText(obj.getTriptime());
            viewHolder.txtDesc.setText(obj.getDesc());
            // For example, seats "40" shows as "40 Seats" and price "250" shows as "INR 250".
            viewHolder.txtSeats.setText(obj.getSeats() + " Seats");
            viewHolder.txtPrice.setText("INR " + obj.getPrice());
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Login state comes from the IS_LOGIN preference; when it is false, a tap only
                    // offers a dialog that opens Login, and nothing is booked.
                    if (!pref.getBoolean(Config.IS_LOGIN, false)) {
                        AlertDialog alertDialog = new AlertDialog.Builder(available_buses.this).setTitle("Login")
                                .setPositiveButton("GO TO LOGIN", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(available_buses.this, Login.class));
                                    }
                                }).create();
                        alertDialog.setMessage("Please login to continue");
                        alertDialog.show();
                    } else {
                        // The URL carries the route ids, the date and the pickup id from the
                        // intent, this bus's id as time, and the stored USER_ID as cid, which is
                        // an empty string when no USER_ID is saved.
                        String url = "https://booking.example/beta/index.php/service/service_v1/getBookedSheetWebview?from=" + fromid + "&to=" + toid
                                + "&date=" + date + "&pickup=" + pickupid + "&time=" + obj.getId().toString() + "&cid=" + pref.getString("USER_ID", "").toString();
                        startActivity(new Intent(available_buses.this, WebViewActivity.class).putExtra(Config.url, url));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView txtPickUp, txtName, txtTrip, txtDesc, txtSeats, txtPrice;

            /**
             * The six text views are looked up once per inflated row, so onBindViewHolder can
             * reuse them each time the row is recycled.
             */
            public ViewHolder(View itemView) {
                super(itemView);
                txtName = (TextView) itemView.findViewById(R.id.txtName);
                txtPickUp = (TextView) itemView.findViewById(R.id.txtPick);
                txtTrip = (TextView) itemView.findViewById(R.id.txtTrip);
                txtDesc = (TextView) itemView.findViewById(R.id.txtDesc);
                txtSeats = (TextView) itemView.findViewById(R.id.txtSeat);
                txtPrice = (TextView) itemView.findViewById(R.id.txtPrice);
            }
        }
    }

    /**
     * One row of the bus list; every value is kept as the string form of the server value, seats
     * and price included.
     */
    class BusModel {
        String id, name, pickuptime, triptime, seats, desc, price;

        public BusModel(String id, String name, String pickuptime, String triptime, String seats, String desc, String price) {
            this.id = id;
            this.name = name;
            this.pickuptime = pickuptime;
            this.triptime = triptime;
            this.seats = seats;
            this.desc = desc;
            this.price = price;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPickuptime() {
            return pickuptime;
        }

        public void setPickuptime(String pickuptime) {
            this.pickuptime = pickuptime;
        }

        public String getTriptime() {
            return triptime;
        }

        public void setTriptime(String triptime) {
            this.triptime = triptime;
        }

        public String getSeats() {
            return seats;
        }

        public void setSeats(String seats) {
            this.seats = seats;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }
    }

}
