/*
 * Opens the URL passed in the "URL" intent extra in a WebView with JavaScript enabled; with no URL
 * the view stays empty.
 */
package com.prisanex.fourd.hd;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ErrorWebViewActivity extends Activity {

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);


        if (getIntent().getExtras().getString("URL") != null) {

            String url = getIntent().getExtras().getString("URL");

            webView = findViewById(R.id.webView1);
            // A plain WebViewClient makes links load inside this WebView instead of handing them
            // to another app.
            webView.setWebViewClient(new WebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(url);

        }

    }
}
