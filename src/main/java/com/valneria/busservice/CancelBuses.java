/*
 * Shows the signed-in user's cancelled bookings as a list, or a login/sign-up panel when the
 * IS_LOGIN preference is false. onCreateView inflates the layout and calls mapping(), which binds
 * the views, reads the preferences and picks which of the two to show. onResume repeats mapping()
 * and, like setUserVisibleHint, calls getCancelList() when the page is visible and logged in.
 * getCancelList() posts the stored USER_ID, turns each returned row map into a BookedModel and
 * hands the new list to a fresh CancelAdapter. The adapter formats each booking date into day,
 * weekday and month-year text and labels rows as cancelled.
 */
package com.valneria.busservice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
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

public class CancelBuses extends Fragment{

    /**
     * The list view. mapping() rebinds it, and the callback in getCancelList() reads the current
     * field when it sets the adapter.
     */
    RecyclerView recCancle;
    /**
     * Root of the inflated layout, kept so mapping() can find the child views again from onResume.
     */
    View view;
    LinearLayout txtNodata;
    TextView txtLogin, txtSignUp;
    RelativeLayout root;
    SharedPreferences pref;
    /**
     * Rows for the adapter, replaced by a new list on each successful fetch.
     */
    List<BookedModel> listCancel = new ArrayList<>();
    /**
     * Raw row maps from the last successful response.
     */
    List<Map> list = new ArrayList<>();

    String TAG = "CANCEL BUSES";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.cancel_list, container, false);
        mapping();
        return view;
    }

    /**
     * Fetches the list each time the page becomes visible, but only while the IS_LOGIN flag is
     * set. Until the page is resumed (before its view, pref is null), onResume fetches instead.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()){
            if (pref.getBoolean(Config.IS_LOGIN, false)){
                getCancelList();
                txtNodata.setVisibility(View.GONE);
                recCancle.setVisibility(View.VISIBLE);
            }
            else {
                txtNodata.setVisibility(View.VISIBLE);
                recCancle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * mapping() runs again here so the list or panel follows a login state that changed while
     * Login or SignUp was open; a visible page also fetches the list again.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapping();
        if (getUserVisibleHint() && pref.getBoolean(Config.IS_LOGIN, false))
            getCancelList();
    }

    /**
     * Each call looks up the views again and reassigns both click listeners, which replace the
     * ones set before. Calling it from both onCreateView and onResume therefore does not stack
     * handlers. With IS_LOGIN false, for example, the panel shows and the list hides.
     */
    void mapping(){
        root = (RelativeLayout)view.findViewById(R.id.root);
        recCancle = (RecyclerView)view.findViewById(R.id.recCancle);
        txtNodata = (LinearLayout)view.findViewById(R.id.txtNodata);
        txtLogin = (TextView)view.findViewById(R.id.txtLogin);
        txtSignUp = (TextView)view.findViewById(R.id.txtSignup);
        // getActivity() must be non-null here, which holds while the fragment is attached, as in
        // onCreateView and onResume.
        pref = getActivity().getSharedPreferences(Config.PREF_NAME, Context.MODE_PRIVATE);

        if (pref.getBoolean(Config.IS_LOGIN, false)){
            txtNodata.setVisibility(View.GONE);
            recCancle.setVisibility(View.VISIBLE);
        }
        else {
            txtNodata.setVisibility(View.VISIBLE);
            recCancle.setVisibility(View.GONE);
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
                // fromLogin false marks that SignUp was opened from here; Login passes true.
                startActivity(new Intent(getActivity(), SignUp.class).putExtra("fromLogin", false));
            }
        });
    }

    /**
     * Shows a dialog the user cannot dismiss. Only the response or failure callback closes it, so
     * the page stays blocked until the request ends. A missing USER_ID is sent as an empty string.
     */
    void getCancelList(){
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading, Please Wait..");
        progressDialog.setCancelable(false);
        progressDialog.show();
        ApiClient apiClient = ServiceGenerator.createService(ApiClient.class);
        Call<GenericClass> call = apiClient.getCancleList(pref.getString("USER_ID","").toString());
        call.enqueue(new Callback<GenericClass>() {
            @Override
            public void onResponse(Call<GenericClass> call, Response<GenericClass> response) {
                // Closed before any branch, so each exit of the callback leaves no dialog open.
                progressDialog.dismiss();
                // An HTTP error code lands here, and the body is not read.
                if (!response.isSuccessful()) {
                    Snackbar.make(root, "Something went wrong.!!", Snackbar.LENGTH_LONG).show();
                    return;
                }

                if (!response.body().status.equals("0")) {
                    // A status other than "0" means success
                    list = response.body().data;
                    Log.e(TAG, new Gson().toJson(list) + "||" + list.size());
                    // A new list per fetch keeps rows from piling up when the page is shown
                    // several times.
                    listCancel = new ArrayList<>();
                    for (int i=0; i<list.size(); i++){
                        // Each row map must hold all nine keys with non-null values, because
                        // toString() is called on each one. The values go to BookedModel in the
                        // order id, transaction_status, source city, destination city, pickup
                        // point, booking date, bus name, invoice, start time.
                        listCancel.add(new BookedModel(list.get(i).get("id").toString(),
                                list.get(i).get("transaction_status").toString(),
                                list.get(i).get("scity_name").toString(),
                                list.get(i).get("dcity_name").toString(),
                                list.get(i).get("pickup_point").toString(),
                                list.get(i).get("booking_date").toString(),
                                list.get(i).get("bus_name").toString(),
                                list.get(i).get("invoice").toString(),
                                list.get(i).get("start_time").toString()));
                    }
                    // Logs whether the list view is bound before it is used.
                    if (recCancle != null){
                        Log.e(TAG, "true");
                    }
                    else {
                        Log.e(TAG, "false");
                    }
                    // A RecyclerView lays out no rows without a layout manager. One is set on
                    // every fetch along with the adapter.
                    recCancle.setLayoutManager(new LinearLayoutManager(getActivity()));
                    // Each fetch installs a new adapter over the fresh list rather than updating
                    // the old one.
                    recCancle.setAdapter(new CancelAdapter(listCancel));

                } else {
                    // Error occurred, show error
                    Snackbar.make(root, response.body().error_msg, Snackbar.LENGTH_LONG).show();
                }

            }

            // A network failure closes the dialog and says so; the list keeps its previous content.
            @Override
            public void onFailure(Call<GenericClass> call, Throwable t) {
                progressDialog.dismiss();
                t.printStackTrace();
                Snackbar.make(root, "Something went wrong.!!", Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * An inner class, so it can call getActivity() of the enclosing fragment for inflation. It
     * keeps the list it was given and never changes it.
     */
    class CancelAdapter extends RecyclerView.Adapter<CancelAdapter.ViewHolder> {
        List<BookedModel> list;

        public CancelAdapter(List<BookedModel> list) {
            this.list = list;
        }

        /**
         * Caches the row's views once so binding does not search the layout each time.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView txtDate, txtDay, txtYear, txtPickUp, txtComplete, txtSD, txtName, txtStartTime;
            Button btnCancel;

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
                txtStartTime = (TextView) itemView.findViewById(R.id.txtStartTime);

            }
        }

        @Override
        public CancelAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates against the parent without attaching, as RecyclerView attaches the row
            // itself.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.row_bus_status, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CancelAdapter.ViewHolder holder, int position) {
            // A booking date that does not parse as yyyy-MM-dd throws before any text is set. The
            // exception is then printed and the row keeps what its recycled holder last showed.
            try {
                final BookedModel model = list.get(position);
                Date date = new SimpleDateFormat("yyyy-MM-dd").parse(model.getBookdate());
                // Patterns use the default locale. "EEEE" gives the full weekday name, "MMM yyyy"
                // a short month with a four-digit year, and "dd" a two-digit day, so the fifth of
                // a month shows as 05.
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
                SimpleDateFormat sdf2 = new SimpleDateFormat("MMM yyyy");
                String strMonth = sdf2.format(date);
                String strDay = sdf.format(date);
                SimpleDateFormat sdf1 = new SimpleDateFormat("dd");
                String strdate = sdf1.format(date);
                holder.txtDate.setText(strdate);
                holder.txtDay.setText(strDay);
                holder.txtYear.setText(strMonth);
                holder.txtPickUp.setText(model.getPickup().toString());

                // The label is fixed text; the transaction_status value is not consulted.
                holder.txtComplete.setText("CANCELLED");
                holder.txtSD.setText(model.getSource().toString()+" - "+model.getDestination().toString());
                holder.txtName.setText(model.getBusname().toString());
                holder.txtStartTime.setText(model.getStart_time());
                // Hidden because rows listed here are already cancelled.
                holder.btnCancel.setVisibility(View.GONE);

            } catch (ParseException e) {
                e.printStackTrace();
            }

        }


        @Override
        public int getItemCount() {
            // Row count of the list given at construction.
            return list.size();
        }
    }
}
