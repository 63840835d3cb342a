/*
 * Signs a user in with a mobile number and password and records the session in the shared
 * preferences. findviews() wires the forgot-password and sign-up links and a login button that
 * checks both fields before calling getLogin(). On success the first row of the response supplies
 * the id, name, email and number, which are stored with IS_LOGIN set to true. The "flag" intent
 * extra then decides the exit: "1", sent by ChangePassword, opens HomeActivity in a new task, and
 * any other value just finishes.
 */
package com.valneria.busservice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valneria.busservice.extra.ApiClient;
import com.valneria.busservice.extra.Config;
import com.valneria.busservice.extra.GenericClass;
import com.valneria.busservice.extra.ServiceGenerator;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Login extends AppCompatActivity {
    EditText edtNo, edtPswd;
    Button btnLogin;
    TextView txtForgot, txtSignUP;
    RelativeLayout root;
    SharedPreferences pref;
    /**
     * Overwritten from the intent extra after each successful login.
     */
    String flag = "";

    private static final String TAG = "LOGIN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle("Login");
        pref = getSharedPreferences(Config.PREF_NAME, MODE_PRIVATE);
        findviews();
    }

    void findviews() {
        root = (RelativeLayout) findViewById(R.id.root);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        txtForgot = (TextView) findViewById(R.id.txtForgot);
        txtSignUP = (TextView) findViewById(R.id.txtSignUP);
        edtNo = (EditText) findViewById(R.id.edtNo);
        edtPswd = (EditText) findViewById(R.id.edtPswd);
        // Keeps the default typeface on the password field while the transformation set next masks
        // its characters.
        edtPswd.setTypeface(Typeface.DEFAULT);
        edtPswd.setTransformationMethod(new PasswordTransformationMethod());

        txtForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Login.this, ForgotPassword.class));
            }
        });

        txtSignUP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fromLogin true tells SignUp it was opened from this screen; CancelBuses passes
                // false.
                startActivity(new Intent(Login.this, SignUp.class).putExtra("fromLogin", true));
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure. The number needs at least ten
                // characters after trimming, with no upper limit, and the password need only be
                // non-blank.
                if (TextUtils.isEmpty(edtNo.getText().toString().trim())){
                    edtNo.setError("Mobile number is required.");
                    edtNo.requestFocus();
                }
                else if (edtNo.getText().toString().trim().length()<10){
                    edtNo.setError("Mobile number must be 10 digit long");
                    edtNo.requestFocus();
                }
                else if (TextUtils.isEmpty(edtPswd.getText().toString().trim())){
                    edtPswd.setError("Password is required.");
                    edtPswd.requestFocus();
                }
                else {
                    getLogin();
                }
            }
        });
    }

    void getLogin() {
        // The user cannot dismiss the dialog; only the callbacks close it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading, Please Wait..");
        progressDialog.setCancelable(false);
        progressDialog.show();
        ApiClient apiClient = ServiceGenerator.createService(ApiClient.class);
        // Both fields are sent as typed, without trimming.
        Call<GenericClass> call = apiClient.login(edtNo.getText().toString(),
                edtPswd.getText().toString());
        call.enqueue(new Callback<GenericClass>() {
            @Override
            public void onResponse(Call<GenericClass> call, Response<GenericClass> response) {
                progressDialog.dismiss();
                if (!response.isSuccessful()) {
                    // Request not successful
                    Snackbar.make(root, "Something went wrong.!!", Snackbar.LENGTH_LONG).show();
                    return;
                }

                if (!response.body().status.equals("0")) {
                    // A status other than "0" means success
                    Log.e(TAG, "" + response.body().data.get(0).get("USER_ID"));
                    // The first row of data holds the user, so a successful response must carry at
                    // least one row.
                    Map user = response.body().data.get(0);
                    SharedPreferences.Editor editor = pref.edit();
                    // Concatenating with "" turns a missing key into the text "null" instead of
                    // throwing.
                    editor.putString("USER_ID", "" +user.get("id"));
                    editor.putString("USER_NAME", "" + user.get("name"));
                    editor.putString("EMAIL", "" + user.get("email"));
                    editor.putString("NO", "" + user.get("number"));
                    editor.putBoolean(Config.IS_LOGIN, true);
                    // apply() updates the in-memory preferences at once, so CancelBuses sees
                    // IS_LOGIN true when it resumes after this screen finishes.
                    editor.apply();
                    Toast.makeText(Login.this, "Successfully Logged In !", Toast.LENGTH_SHORT).show();
                    try {
                        // Without the extra, getStringExtra returns null and equals() throws. The
                        // catch below then finishes, the same exit as any value other than "1".
                        flag = getIntent().getStringExtra("flag");
                        if (flag.equals("1")){
                            // Clearing the task makes HomeActivity its only activity, so this
                            // Login screen is not left beneath it.
                            startActivity(new Intent(Login.this, HomeActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                        else finish();
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                        finish();
                    }
                } else {
                    // Error occurred, show error
                    Snackbar.make(root, response.body().error_msg, Snackbar.LENGTH_LONG).show();
                }
            }

            // A network failure closes the dialog and says so.
            @Override
            public void onFailure(Call<GenericClass> call, Throwable t) {
                // The user stays on the form with their input kept.
                progressDialog.dismiss();
                t.printStackTrace();
                Snackbar.make(root, "Something went wrong.!!", Snackbar.LENGTH_LONG).show();
            }
        });
    }
}
