/*
 * Collects a new user's name, email, mobile number and password, checks the required fields in
 * order, and asks the server to send an OTP to the number once the form is valid and the terms box
 * is ticked. The click listener set up in onCreate is the only caller of sendOtp. The asynchronous
 * callback of sendOtp stores the name, email and number in the shared preferences file, then hands
 * off to the Otp screen with the password and the fromLogin flag from the launching intent.
 * Validation errors appear on the field itself, while server and network errors appear as a
 * Snackbar on root.
 */
package com.valneria.busservice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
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

public class SignUp extends AppCompatActivity {
    Button btnSignup;
    EditText edtName, edtPswd, edtEmail, edtNo;
    RelativeLayout root;
    CheckBox chckTerms;
    private static final String TAG = "SIGNUP";
    SharedPreferences pref;
    /**
     * Read from the launching intent in onCreate and passed on unchanged to Otp; it stays false
     * when the extra is absent.
     */
    Boolean fromLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        setTitle("Sign Up");
        fromLogin = getIntent().getBooleanExtra("fromLogin", false);
        root = (RelativeLayout) findViewById(R.id.root);
        btnSignup = (Button) findViewById(R.id.btnSignup);
        edtName = (EditText) findViewById(R.id.edtName);
        edtEmail = (EditText) findViewById(R.id.edtEmail);
        edtNo = (EditText) findViewById(R.id.edtNo);
        edtPswd = (EditText) findViewById(R.id.edtPswd);
        chckTerms = (CheckBox) findViewById(R.id.chckTerms);

        // Same preferences file that SplashScreen and available_buses read, so the values written
        // in sendOtp are visible to those screens.
        pref = getSharedPreferences(Config.PREF_NAME, MODE_PRIVATE);

        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run top to bottom and stop at the first failure, so one tap marks at most
                // one field; because of trim, input made only of spaces counts as empty. The email
                // field takes no part in these checks.
                if (TextUtils.isEmpty(edtName.getText().toString().trim())) {
                    edtName.setError("Name is required.");
                    edtName.requestFocus();
                } else if (TextUtils.isEmpty(edtNo.getText().toString().trim())) {
                    edtNo.setError("Mobile Number is required.");
                    edtNo.requestFocus();
                } else if (edtNo.getText().toString().trim().length() < 10) {
                    edtNo.setError("Mobile number must be 10 digit long.");
                    edtNo.requestFocus();
                } else if (TextUtils.isEmpty(edtPswd.getText().toString().trim())) {
                    edtPswd.setError("Password is required.");
                    edtPswd.requestFocus();
                } else if (edtPswd.getText().toString().trim().length() < 5) {
                    edtPswd.setError("Password must be at least 5 characters in length.");
                    edtPswd.requestFocus();
                } else {
                    // The terms box is looked at only after every field has passed, so an unticked
                    // box is reported last.
                    if (chckTerms.isChecked()) {
                        sendOtp();
                    } else {
                        Snackbar.make(root, "Please accept terms and condition.", Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * The progress dialog cannot be cancelled and stays up until one of the callbacks dismisses
     * it, so Sign Up can't be tapped again while the request is running.
     */
    void sendOtp() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading, Please Wait..");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The number is sent as typed, without the trim that the validation used when measuring
        // its length.
        Call<GenericClass> call = ServiceGenerator.createService(ApiClient.class).sendOtp(edtNo.getText().toString());
        call.enqueue(new Callback<GenericClass>() {
            @Override
            public void onResponse(Call<GenericClass> call, Response<GenericClass> response) {
                progressDialog.dismiss();
                if (response.isSuccessful()) {
                    // Status "0" marks a rejection whose error_msg goes to a Snackbar; any other
                    // status counts as success, and error_msg is then shown in the Toast.
                    if (!response.body().status.equals("0")) {

                        // Profile values are saved before the OTP is verified, and apply writes
                        // them asynchronously; the password is not stored here and travels only in
                        // the intent extra.
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("USER_NAME", edtName.getText().toString());
                        editor.putString("EMAIL", edtEmail.getText().toString());
                        editor.putString("NO", edtNo.getText().toString());
                        editor.apply();

                        Toast.makeText(SignUp.this, response.body().error_msg, Toast.LENGTH_SHORT).show();
                        // finish removes this form from the back stack, so Back from Otp does not
                        // return here.
                        startActivity(new Intent(SignUp.this, Otp.class).putExtra("flag", "1").putExtra("fromLogin",fromLogin)
                                .putExtra("pswd", edtPswd.getText().toString()));
                        finish();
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
}
