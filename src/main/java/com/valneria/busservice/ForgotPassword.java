/*
 * Starts a password reset from a mobile number. The button handler requires a number of at least
 * ten characters after trimming, then forgotpassword() sends it. On success the number is saved
 * under "NO" in the shared preferences and Otp is opened with flag "2", while this screen stays on
 * the back stack. A failed or rejected request shows a Snackbar and leaves the form as it was.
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valneria.busservice.extra.ApiClient;
import com.valneria.busservice.extra.Config;
import com.valneria.busservice.extra.GenericClass;
import com.valneria.busservice.extra.ServiceGenerator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPassword extends AppCompatActivity {

    /**
     * Parent view that every Snackbar here attaches to.
     */
    RelativeLayout root;
    EditText edtNo;
    Button btnFP;
    SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        setTitle("Forgot Password");
        mapping();
    }

    void mapping(){
        edtNo = (EditText)findViewById(R.id.edtNo);
        root = (RelativeLayout)findViewById(R.id.root);
        btnFP = (Button)findViewById(R.id.btnFP);
        pref = getSharedPreferences(Config.PREF_NAME, MODE_PRIVATE);

        btnFP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a lower bound is checked: "12345" fails, while eleven or more characters
                // pass.
                if (TextUtils.isEmpty(edtNo.getText().toString().trim())){
                    edtNo.setError("Mobile number is required");
                    edtNo.requestFocus();
                }
                else if (edtNo.getText().toString().trim().length()<10){
                    edtNo.setError("Mobile number must be 10 digit long");
                    edtNo.requestFocus();
                }
                else {
                    forgotpassword();
                }
            }
        });
    }

    void forgotpassword(){
        // The user cannot dismiss the dialog; only the callbacks close it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading, Please Wait..");
        progressDialog.setCancelable(false);
        progressDialog.show();
        ApiClient apiClient = ServiceGenerator.createService(ApiClient.class);
        // The untrimmed field text is sent, so surrounding spaces reach the server.
        Call<GenericClass> call = apiClient.forgotpassword(edtNo.getText().toString());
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
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("NO", edtNo.getText().toString());
                    editor.commit();
                    // error_msg carries the server's message text on success too.
                    Toast.makeText(ForgotPassword.this, response.body().error_msg, Toast.LENGTH_SHORT).show();
                    // No finish() follows, so back from Otp returns to this form.
                    startActivity(new Intent(ForgotPassword.this, Otp.class).putExtra("flag", "2"));
                } else {
                    // Error occurred, show error
                    Snackbar.make(root, response.body().error_msg, Snackbar.LENGTH_LONG).show();
                }
            }

            // On a network failure the dialog closes and the user is told.
            @Override
            public void onFailure(Call<GenericClass> call, Throwable t) {
                progressDialog.dismiss();
                t.printStackTrace();
                Snackbar.make(root, "Something went wrong.!!", Snackbar.LENGTH_LONG).show();
            }
        });
    }
}
