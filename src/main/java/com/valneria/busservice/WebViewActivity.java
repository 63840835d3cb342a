/*
 * Loads a page in a JavaScript-enabled WebView, taking its URL from the Config.url intent extra,
 * and lets that page report a payment result by calling Android.success() or Android.fail().
 * Either call opens PaySuccess or PayFail and then finishes this activity. MyWebViewClient shows
 * one shared non-cancelable progress dialog while each page loads and dismisses it when the page
 * finishes.
 */
package com.valneria.busservice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valneria.busservice.extra.Config;

public class WebViewActivity extends AppCompatActivity {
    WebView webview;

    ProgressDialog progressDialog;
    private static final String TAG = "WebViewActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        webview = (WebView) findViewById(R.id.webView1);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");

        MyWebViewClient myWebviewClient = new MyWebViewClient();
        webview.getSettings().setJavaScriptEnabled(true);

        webview.setWebViewClient(myWebviewClient);
        // The page's script reaches Javapay through the global object named "Android"; only the
        // methods annotated with @JavascriptInterface can be called from it.
        webview.addJavascriptInterface(new Javapay(), "Android");
        // getExtras() requires the launching intent to carry extras; available_buses supplies the
        // URL under the Config.url key.
        webview.loadUrl(getIntent().getExtras().getString(Config.url));
        webview.setWebViewClient(myWebviewClient);


    }

    public class Javapay {
        @JavascriptInterface
        public void success() {
            Log.e(TAG, "success");
            startActivity(new Intent(WebViewActivity.this, PaySuccess.class));
            finish();
        }

        @JavascriptInterface
        public void fail() {
            Log.e(TAG, "success||");
            startActivity(new Intent(WebViewActivity.this, PayFail.class));
            finish();
        }
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressDialog.show();
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressDialog.dismiss();
            super.onPageFinished(view, url);
        }
    }

}
