/*
 * Lets a user change their password, then forces a fresh login. The button handler checks the
 * three fields in turn and stops at the first problem, setting an error on that field and focusing
 * it. Only when all checks pass does changePswd() send the user id from the launching intent with
 * the old and new passwords. On success it clears the IS_LOGIN flag and starts Login in a new task
 * with flag "1", so this screen and those beneath it are gone.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valneria.busservice.extra.ApiClient;
import com.valneria.busservice.extra.Config;
import com.valneria.busservice.extra.GenericClass;
import com.valneria.busservice.extra.ServiceGenerator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePassword extends AppCompatActivity {

    EditText edtOldPswd, edtNewPswd, edtConfirmPswd;
    Button btnChangePswd;
    LinearLayout root;
    SharedPreferences preferences;
    /**
     * Taken from the USER_ID intent extra, not from the preferences. It is null if the caller did
     * not supply it.
     */
    String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        mapping();
    }

    void mapping(){
        preferences = getSharedPreferences(Config.PREF_NAME, MODE_PRIVATE);
        edtOldPswd = (EditText)findViewById(R.id.edtOldPswd);
        edtNewPswd = (EditText)findViewById(R.id.edtNewPswd);
        edtConfirmPswd = (EditText)findViewById(R.id.edtConfirmPswd);
        btnChangePswd = (Button)findViewById(R.id.btnChangePswd);
        root = (LinearLayout)findViewById(R.id.root);
        id = getIntent().getStringExtra("USER_ID");

        // Lengths are measured after trimming, so an entry of "abcd " counts as four characters
        // and fails the five-character rule. The confirm field must equal the new one after both
        // are trimmed.
        btnChangePswd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(edtOldPswd.getText().toString().trim())){
                    edtOldPswd.setError("Old password is required.");
                    edtOldPswd.requestFocus();
                }
                else if (edtOldPswd.getText().toString().trim().length()<5){
                    edtOldPswd.setError("Password must be at least 5 characters in length.");
                    edtOldPswd.requestFocus();
                }
                else if (TextUtils.isEmpty(edtNewPswd.getText().toString().trim())){
                    edtNewPswd.setError("New password is required.");
                    edtNewPswd.requestFocus();
                }
                else if (edtNewPswd.getText().toString().trim().length()<5){
                    edtNewPswd.setError("Password must be at least 5 characters in length.");
                    edtNewPswd.requestFocus();
                }
                else if (TextUtils.isEmpty(edtConfirmPswd.getText().toString().trim())){
                    edtConfirmPswd.setError("Confirm password is required.");
                    edtConfirmPswd.requestFocus();
                }
                else if (!edtConfirmPswd.getText().toString().trim().equals(edtNewPswd.getText().toString().trim())){
                    edtConfirmPswd.setError("Does not match password.");
                    edtConfirmPswd.requestFocus();
                }
                else if (edtConfirmPswd.getText().toString().trim().length()<5){
                    edtConfirmPswd.setError("Password must be at least 5 characters in length.");
                    edtConfirmPswd.requestFocus();
                }
                else {
                    changePswd();
                }
            }
        });
    }

    /**
     * The user cannot cancel the dialog; only the callbacks close it.
     */
    void changePswd(){
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading, Please Wait..");
        progressDialog.setCancelable(false);
        progressDialog.show();
        ApiClient apiClient = ServiceGenerator.createService(ApiClient.class);
        // The request carries the untrimmed text of both password fields, though validation looked
        // at trimmed text.
        Call<GenericClass> call = apiClient.changePswd(id,
                edtOldPswd.getText().toString(), edtNewPswd.getText().toString());
        call.enqueue(new Callback<GenericClass>() {
            @Override
            public void onResponse(Call<GenericClass> call, Response<GenericClass> response) {
                progressDialog.dismiss();
                if (!response.isSuccessful()) {
                    Snackbar.make(root, "Something went wrong.!!", Snackbar.LENGTH_LONG).show();
                    return;
                }

                if (!response.body().status.equals("0")) {
                    // A status other than "0" means success
                    preferences.edit().putBoolean(Config.IS_LOGIN, false).apply();
                    // The three flags start Login as the root of a new task, so back cannot return
                    // here. Flag "1" makes Login open HomeActivity after the user signs in again.
                    startActivity(new Intent(ChangePassword.this, Login.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("flag", "1"));
                    finish();
                    // The server's error_msg field carries the success text. A Toast, unlike the
                    // Snackbar, still appears after finish().
                    Toast.makeText(ChangePassword.this, response.body().error_msg, Toast.LENGTH_SHORT).show();
                } else {
                    // Error occurred, show error
                    Snackbar.make(root, response.body().error_msg, Snackbar.LENGTH_LONG).show();
                }

            }

            // On a network failure the dialog closes and the user stays on the form with their
            // input intact.
            @Override
            public void onFailure(Call<GenericClass> call, Throwable t) {
                progressDialog.dismiss();
                t.printStackTrace();
                Snackbar.make(root, "Something went wrong.!!", Snackbar.LENGTH_LONG).show();
            }
        });
    }
}
