/*
 * Checks an OTP entered by the user, then finishes one of three flows chosen by the "flag" extra:
 * "2" is a forgotten password, "1" is sign-up, and any other value is a profile update. findViews
 * reads the extras and the number to verify. The button calls verifyOtp once the field is not
 * empty. On a non-"0" status, verifyOtp either opens SetNewPassword or chains into signup or
 * updateProfile, each a second asynchronous request. The flows share the preferences file named by
 * Config.PREF_NAME and the fields name, email, no and password, which are set just before the
 * chained call reads them.
 */
package com.valneria.busservice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valneria.busservice.extra.ApiClient;
import com.valneria.busservice.extra.Config;
import com.valneria.busservice.extra.GenericClass;
import com.valneria.busservice.extra.ServiceGenerator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Otp extends AppCompatActivity {
    EditText edtotp;
    Button btnotp;
    SharedPreferences pref;
    RelativeLayout root;
    private static final String TAG = "OTP";
    String name, email, password, no, flag, id;
    /**
     * True when sign-up was started from the login screen. After registering it decides whether
     * the activity just finishes or opens Login first.
     */
    Boolean fromLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        findViews();
    }

    void findViews() {
        fromLogin = getIntent().getBooleanExtra("fromLogin", false);
        edtotp = (EditText) findViewById(R.id.edtOtp);
        btnotp = (Button) findViewById(R.id.btnOtp);
        root = (RelativeLayout) findViewById(R.id.root);
        pref = getSharedPreferences(Config.PREF_NAME, MODE_PRIVATE);
        flag = getIntent().getStringExtra("flag");
        // A number changed in the profile comes as an extra and is not stored until it is verified.
        no = getIntent().hasExtra("NO") ? getIntent().getStringExtra("NO") : pref.getString("NO", "");

        btnotp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only emptiness is checked here; the code's length and format are left to the
                // server.
                if (TextUtils.isEmpty(edtotp.getText().toString())) {
                    edtotp.setError("OTP is required.");
                    edtotp.requestFocus();
                } else {
                    verifyOtp();
                }
            }
        });

    }

    void verifyOtp() {
        // The dialog cannot be cancelled, so it blocks further taps until one of the two callbacks
        // dismisses it.
        final ProgressDialog loading = new ProgressDialog(this);
        loading.setMessage("Loading, Please Wait..");
        loading.setCancelable(false);
        loading.show();
        ApiClient apiService = ServiceGenerator.createService(ApiClient.class);
        // The code is sent exactly as typed, together with no as resolved in findViews.
        Call<GenericClass> call = apiService.checkOtp(edtotp.getText().toString(), no);
        call.enqueue(new Callback<GenericClass>() {
            @Override
            public void onResponse(Call<GenericClass> call, Response<GenericClass> response) {
                loading.dismiss();
                if (response.isSuccessful()) {
                    // Any status other than "0" counts as success. The server's error_msg is the
                    // user-facing text on both paths.
                    if (!response.body().status.equals("0")) {
                        // The otpid from the first data row is used only by the sign-up branch,
                        // which passes it to register.
                        String otpId = response.body().data.get(0).get("otpid").toString();
                        // flag comes from the starting intent. "2" and "1" must match exactly;
                        // every other value takes the profile-update branch.
                        if (flag.equals("2")) {
                            //forget
                            no = pref.getString("NO", "");
                            Toast.makeText(Otp.this, response.body().error_msg, Toast.LENGTH_SHORT).show();
                            // SetNewPassword receives the stored number and later sends it
                            // together with the new password.
                            startActivity(new Intent(Otp.this, SetNewPassword.class).putExtra("NO", pref.getString("NO", "")));
                            Log.e(TAG, "ForgotPassword");
                        } else if (flag.equals("1")) {
                            //SignUp
                            name = pref.getString("USER_NAME", "");
                            email = pref.getString("EMAIL", "");
                            no = pref.getString("NO", "");
                            // The password is not kept in preferences, so it must arrive as this
                            // activity's "pswd" extra.
                            password = getIntent().getStringExtra("pswd");
                            Log.e(TAG, "SignUp");
                            // signup reads the name, email, no and password fields, so they must
                            // all be set above before this call.
                            signup(otpId);
                        } else {
                            //Profile update
                            id = pref.getString("USER_ID", "");
                            name = getIntent().getStringExtra("USER_NAME");
                            email = getIntent().getStringExtra("EMAIL");
                            no = getIntent().getStringExtra("NO");
                            Log.e(TAG, "Update Profile");
                            updateProfile(id, name, no, email);
                        }
                    } else {
                        Snackbar.make(root, response.body().error_msg, Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Snackbar.make(root, "Something went wrong.!!", Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<GenericClass> call, Throwable t) {
                loading.dismiss();
                t.printStackTrace();
                Snackbar.make(root, "Something went wrong.!!", Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Second step of the profile branch. The parameters are final so the callback can store them.
     * They replace the stored name, email and number only after a non-"0" status, and a new
     * ProfileDetails is then opened to reread them.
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
                        edt.putString("EMAIL",email);
                        edt.putString("NO",no);
                        // apply writes to disk asynchronously, but the in-memory preferences
                        // already hold the new values, so the ProfileDetails started next reads
                        // them.
                        edt.apply();
                        Snackbar.make(root, response.body().error_msg, Snackbar.LENGTH_LONG).show();
                        startActivity(new Intent(Otp.this, ProfileDetails.class));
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
     * Registers using the fields set in verifyOtp plus the verified otpid. On success it marks the
     * user as logged in and stores the id from the first data row; name, email and number are not
     * written here.
     */
    void signup(String id) {
        ApiClient apiService = ServiceGenerator.createService(ApiClient.class);
        Call<GenericClass> call = apiService.register(name, email, password, no, id);
        call.enqueue(new Callback<GenericClass>() {
            @Override
            public void onResponse(Call<GenericClass> call, Response<GenericClass> response) {
                if (response.isSuccessful()) {
                    if (!response.body().status.equals("0")) {
                        SharedPreferences.Editor edt = pref.edit();
                        edt.putBoolean(Config.IS_LOGIN, true);
                        edt.putString("USER_ID", response.body().data.get(0).get("id").toString());
                        edt.apply();
                        Toast.makeText(Otp.this, "Successfully registered.", Toast.LENGTH_SHORT).show();

                        // With fromLogin set, the activity only finishes and returns to its
                        // caller; otherwise Login is opened before finishing.
                        if (fromLogin) {
                            finish();
                        } else {
                            startActivity(new Intent(Otp.this, Login.class));
                            finish();
                        }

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
}
