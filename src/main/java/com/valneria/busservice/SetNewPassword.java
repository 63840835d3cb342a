/*
 * Lets the user choose a new password at the end of the forgotten-password flow. mapping binds the
 * views and reads the account number from the "NO" extra. The button validates both fields before
 * setnewPswd sends the number and the new password to the server. On success, every activity below
 * in the task is finished and Login opens; on failure the user stays here and sees a message.
 */
package com.valneria.busservice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valneria.busservice.extra.ApiClient;
import com.valneria.busservice.extra.GenericClass;
import com.valneria.busservice.extra.ServiceGenerator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SetNewPassword extends AppCompatActivity {
    EditText edtNewPswd, edtConfirmPswd;
    Button btnChangePswd;
    LinearLayout root;
    /**
     * getStringExtra returns null when the starting intent has no such extra.
     */
    String id, no;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_new_password);
        mapping();
    }

    void mapping() {
        edtNewPswd = (EditText) findViewById(R.id.edtNewPswd);
        edtConfirmPswd = (EditText) findViewById(R.id.edtConfirmPswd);
        btnChangePswd = (Button) findViewById(R.id.btnChangePswd);
        root = (LinearLayout) findViewById(R.id.root);
        id = getIntent().getStringExtra("USER_ID");
        no = getIntent().getStringExtra("NO");

        btnChangePswd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order and stop at the first failure. Both fields need at least 5
                // characters after trimming and must match, so "abcd " is rejected as 4 characters
                // while " abcde" passes as "abcde".
                if (TextUtils.isEmpty(edtNewPswd.getText().toString().trim())) {
                    edtNewPswd.setError("New password is required.");
                    edtNewPswd.requestFocus();
                } else if (edtNewPswd.getText().toString().trim().length() < 5) {
                    edtNewPswd.setError("Password must be at least 5 characters in length.");
                    edtNewPswd.requestFocus();
                } else if (TextUtils.isEmpty(edtConfirmPswd.getText().toString().trim())) {
                    edtConfirmPswd.setError("Confirm password required.");
                    edtConfirmPswd.requestFocus();
                } else if (edtConfirmPswd.getText().toString().trim().length() < 5) {
                    edtConfirmPswd.setError("Password must be at least 5 characters in length.");
                    edtConfirmPswd.requestFocus();
                } else if (!edtConfirmPswd.getText().toString().trim().equals(edtNewPswd.getText().toString().trim())) {
                    edtConfirmPswd.setError("Does not match password.");
                    edtConfirmPswd.requestFocus();
                } else {
                    setnewPswd();
                }
            }
        });
    }

    void setnewPswd() {
        // The dialog cannot be cancelled, so the button cannot be pressed again while the request
        // is pending; both callbacks dismiss it.
        final ProgressDialog loading = new ProgressDialog(this);
        loading.setMessage("Loading, Please Wait..");
        loading.setCancelable(false);
        loading.show();
        ApiClient apiService = ServiceGenerator.createService(ApiClient.class);
        // The request carries only the number and the new password; neither the old password nor a
        // user id is sent.
        Call<GenericClass> call = apiService.setnewPswd(no, edtNewPswd.getText().toString());
        call.enqueue(new Callback<GenericClass>() {
            @Override
            public void onResponse(Call<GenericClass> call, Response<GenericClass> response) {
                loading.dismiss();
                if (response.isSuccessful()) {
                    // A status other than "0" means success, and error_msg then holds the
                    // confirmation shown in the toast.
                    if (!response.body().status.equals("0")) {
                        Toast.makeText(SetNewPassword.this, response.body().error_msg, Toast.LENGTH_SHORT).show();
                        // Login receives flag "1". finishAffinity then closes this activity and
                        // those below it in the task with the same affinity, such as Otp, so going
                        // back from Login cannot re-enter the reset flow.
                        startActivity(new Intent(SetNewPassword.this, Login.class).putExtra("flag", "1"));
                        finishAffinity();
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
}
