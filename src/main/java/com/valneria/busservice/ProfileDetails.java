/*
 * Shows the stored name, email and number for viewing and editing, and saves edits through the
 * server. findView reads the values from the preferences named by Config.PREF_NAME and wires the
 * edit, update and change-password controls. Edit and update swap visibility with each other and
 * call checkVisibility to flip the fields between editable and read-only. On update, the entered
 * number is compared with the stored one. An unchanged number is saved at once through
 * updateProfile; a changed one goes through sendOtp, and the edits are handed to Otp to save after
 * verification.
 */
package com.valneria.busservice;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valneria.busservice.extra.ApiClient;
import com.valneria.busservice.extra.Config;
import com.valneria.busservice.extra.GenericClass;
import com.valneria.busservice.extra.ServiceGenerator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileDetails extends AppCompatActivity {
    EditText edtName, edtEmail, edtNo;
    SharedPreferences pref;
    /**
     * These hold the values read when findView ran; a save does not refresh them.
     */
    String id, name, email, no;
    TextView txtEdit, txtUpdate;
    LinearLayout root;
    CardView cardChangePswd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_details);
        findView();
    }

    void findView() {
        cardChangePswd = (CardView) findViewById(R.id.cardChangePswd);
        edtName = (EditText) findViewById(R.id.edtName);
        edtEmail = (EditText) findViewById(R.id.edtEmail);
        edtNo = (EditText) findViewById(R.id.edtNo);
        txtEdit = (TextView) findViewById(R.id.txtEdit);
        txtUpdate = (TextView) findViewById(R.id.txtUpdate);
        root = (LinearLayout) findViewById(R.id.root);
        pref = getSharedPreferences(Config.PREF_NAME, MODE_PRIVATE);
        id = pref.getString("USER_ID", "");
        name = pref.getString("USER_NAME", "");
        email = pref.getString("EMAIL", "");
        no = pref.getString("NO", "");

        cardChangePswd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ChangePassword receives the stored user id as an extra.
                startActivity(new Intent(ProfileDetails.this, ChangePassword.class).putExtra("USER_ID", id));
            }
        });


        edtName.setText(name);
        edtEmail.setText(email);
        edtNo.setText(no);
        txtEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtUpdate.setVisibility(View.VISIBLE);
                txtEdit.setVisibility(View.GONE);
                // checkVisibility flips each field rather than setting a fixed state. It stays
                // correct only because edit and update are pressed alternately, which the
                // visibility swap here and in the update handler enforces.
                checkVisibility();
            }
        });

        txtUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order and stop at the first failure. After trimming, the number
                // needs 10 or more characters, so a 9-character entry is rejected and a
                // 10-character one passes; the email is not checked.
                if (TextUtils.isEmpty(edtName.getText().toString().trim())) {
                    edtName.setError("Name is required");
                    edtName.requestFocus();
                } else if (TextUtils.isEmpty(edtNo.getText().toString().trim())) {
                    edtNo.setError("Mobile Number is required");
                    edtNo.requestFocus();
                } else if (edtNo.getText().toString().trim().length() < 10) {
                    edtNo.setError("Mobile number must be 10 digit long");
                    edtNo.requestFocus();
                } else {
                    // The fields go back to read-only before any request, so the screen returns to
                    // view mode whatever the server answers.
                    checkVisibility();
                    txtUpdate.setVisibility(View.GONE);
                    txtEdit.setVisibility(View.VISIBLE);
                    // A changed number has to be confirmed by OTP first; Otp gets the edited values as
                    // extras, and they are stored only once the update succeeds.
                    if (!pref.getString("NO", "").toString().equals(edtNo.getText().toString().trim())) {
                        sendOtp();
                    } else {
                        // The number is unchanged, so no OTP is needed and the edits are saved
                        // directly.
                        updateProfile(id, edtName.getText().toString(), edtNo.getText().toString(), edtEmail.getText().toString());
                    }
                }
            }
        });
    }

    /**
     * Requests an OTP for the edited number. Only after a non-"0" status is Otp started, with flag
     * "3" (its profile-update branch) and the edited name, number and email as extras; nothing is
     * stored at this point.
     */
    void sendOtp() {
        ApiClient apiService = ServiceGenerator.createService(ApiClient.class);
        Call<GenericClass> call = apiService.sendOtp(edtNo.getText().toString());
        call.enqueue(new Callback<GenericClass>() {
            @Override
            public void onResponse(Call<GenericClass> call, Response<GenericClass> response) {
                if (response.isSuccessful()) {
                    if (!response.body().status.equals("0")) {
                        Snackbar.make(root, response.body().error_msg, Snackbar.LENGTH_LONG).show();
                        startActivity(new Intent(ProfileDetails.this, Otp.class).putExtra("flag", "3")
                                .putExtra("NO", edtNo.getText().toString()).putExtra("USER_NAME", edtName.getText().toString())
                                .putExtra("EMAIL", edtEmail.getText().toString()));
                    } else {
                        Snackbar.make(root, response.body().error_msg, Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Snackbar.make(root, "Something went wrong.!!", Snackbar.LENGTH_LONG).show();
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
     * Saves the values on the server. After a non-"0" status it writes them to preferences with a
     * synchronous commit, so MyAccount shows them when it next refreshes. The form already shows
     * the entered texts, so it is not reloaded.
     */
    void updateProfile(String id, final String name, final String no, final String email) {
        ApiClient apiService = ServiceGenerator.createService(ApiClient.class);
        Call<GenericClass> call = apiService.updateProfile(id, name, email, no);
        call.enqueue(new Callback<GenericClass>() {
            @Override
            public void onResponse(Call<GenericClass> call, Response<GenericClass> response) {
                if (response.isSuccessful()) {
                    if (!response.body().status.equals("0")) {
                        SharedPreferences.Editor edt = pref.edit();
                        edt.putString("USER_NAME", name);
                        edt.putString("EMAIL", email);
                        edt.putString("NO", no);
                        edt.commit();
                        Snackbar.make(root, response.body().error_msg, Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(root, response.body().error_msg, Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Snackbar.make(root, "Something went wrong.!!", Snackbar.LENGTH_LONG).show();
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
     * Flips each of the three fields on its own. An enabled field is disabled and loses its
     * background drawable (resource 0 means none); a disabled field takes focus and becomes
     * editable.
     */
    void checkVisibility() {
        if (edtName.isEnabled()) {
            edtName.setEnabled(false);
            edtName.setBackgroundResource(0);
        } else {
            edtName.requestFocus();
            edtName.setEnabled(true);
        }
        if (edtEmail.isEnabled()) {
            edtEmail.setEnabled(false);
            edtEmail.setBackgroundResource(0);
        } else {
            edtEmail.requestFocus();
            edtEmail.setEnabled(true);
        }
        if (edtNo.isEnabled()) {
            edtNo.setEnabled(false);
            edtNo.setBackgroundResource(0);
        } else {
            edtNo.requestFocus();
            edtNo.setEnabled(true);
        }
    }
}
