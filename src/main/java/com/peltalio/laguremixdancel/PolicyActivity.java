/*
 * Shows the privacy policy web page in a WebView under a toolbar whose up arrow closes the screen.
 * The saved theme is applied before the layout is inflated. A progress bar is visible while
 * loading and is hidden once progress reaches 30 or the page finishes. It is also hidden when the
 * errorCode error callback fires, which swaps in a bundled error page from the app's assets.
 */
package com.peltalio.laguremixdancel;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.peltalio.laguremixdancel.util.AppUtils;
import com.peltalio.laguremixdancel.util.PlaybackPrefs;

public class PolicyActivity extends AppCompatActivity {
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView so the layout is inflated with the chosen
        // theme.
        applyTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        webView = (WebView) findViewById(R.id.myWebview);
        webView.loadUrl("https://policy-site.example/privacy-policy/");
        
        setupToolbar();
        
        progressBar = (ProgressBar) findViewById(R.id.myProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                        // The bar is hidden at 30 percent progress, before the page has finished
                        // loading.
                        if (newProgress >= 30) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
        });
        
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                progressBar.setVisibility(View.GONE);
                // Replaces the failing page with a local error page from the app's assets.
                webView.loadUrl("file:///android_asset/error_page.html");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });

    }
    public void applyTheme()
    {
        // A negative stored value means no theme has been saved yet, so index 2 is stored
        // and used.
        int themeIndex  = PlaybackPrefs.getTheme(this);
        if(themeIndex<0) {
            themeIndex = 2;
            PlaybackPrefs.setTheme(this,2);
        }
        AppUtils.setAppTheme(this,themeIndex);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow finishes this activity and returns to the previous screen.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
  
    /**
     * Must run after setContentView because it looks up the app_bar toolbar, which becomes the
     * action bar with an up arrow and no title.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }
  
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
  
    @Override
    protected void onDestroy() {
      super.onDestroy();
    }
}
