/*
 * Help screen that loads one fixed help page into a TouchyWebView and shows a spinner while it
 * loads. HelpWebViewClient hides the Wi-Fi image when a page finishes without an earlier error,
 * and shows that image along with a short toast when loading fails.
 */
package com.selterio.android.nawrs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.ybq.android.spinkit.SpinKitView;
import com.selterio.R;

public class webhelp extends AppCompatActivity {

    SpinKitView progressSpinner;
    TouchyWebView mWebView;
    private ImageView wifiImage;
    private boolean errorOccurred=false;
    private boolean isLoading;

    /**
     * The web client is attached before loadUrl so it gets the first page's callbacks; the
     * progress callback reads progressSpinner, which is only looked up at the end of this method.
     */
    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calculate);

        mWebView= (TouchyWebView) findViewById(R.id.webView1);
        wifiImage=(ImageView)findViewById(R.id.wifi);
        mWebView.setWebViewClient(new HelpWebViewClient());
        mWebView.loadUrl("http://chatservice.example/help.html");

        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // Hide the progress spinner once loading reaches 100%
                progressSpinner.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);

            }


        });

        // The page comes over plain http, so no script runs in it.
        mWebView.getSettings().setJavaScriptEnabled(false);
        progressSpinner=(SpinKitView)findViewById(R.id.pr);

    }

    /**
     * Shares errorOccurred and isLoading with the activity. errorOccurred is only ever set to
     * true, so after the first error later finished loads keep the Wi-Fi image on screen.
     */
    public class HelpWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {

            if(!errorOccurred){
                wifiImage.setVisibility(View.GONE);

                isLoading = false;
            }

            super.onPageFinished(view, url);
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // Shows the Wi-Fi image and sets the flag, which blocks onPageFinished from hiding the
            // image again.
            wifiImage.setVisibility(View.VISIBLE);

            errorOccurred = true;
            Toast.makeText(webhelp.this, "لا يمكن الاتصال حاليا",  Toast.LENGTH_SHORT).show();
        }

    }

}
