/*
 * Plays a stream inside a full-screen WebView by POSTing the stream URL, plus an optional poster
 * URL, as form data to the configured base URL followed by "player.nettv/". JavaScript, DOM
 * storage, wide viewport and popups are enabled, and media autoplay is allowed where the platform
 * supports it. A progress bar follows page loading, and its visibility also decides which
 * navigations the WebView may follow.
 */
package com.lanvarel.tv;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.UnsupportedEncodingException;

public class WebViewFullscreenActivity extends AppCompatActivity {

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_fullscreen);
        webView = (WebView) findViewById(R.id.fullscreen_content);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        // configure webSettings
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        // setMediaPlaybackRequiresUserGesture exists only from API 17, so the check prevents a
        // missing-method failure on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        // configure webChromeClient
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The bar's progress follows the page's 0–100 loading progress.
                progressBar.setProgress(newProgress);
            }
        });
        // configure webViewClient
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Visibility doubles as the "page is loading" signal that shouldOverrideUrlLoading
                // reads.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // allow navigation while a page is loading or for media streams; block other redirects
                return !progressBar.isShown() && !url.contains("mp4") && !url.contains("m3u8");
            }
        });

        String url = getIntent().getStringExtra("url");
        try {
            // If the URL cannot be encoded, the activity closes rather than showing an empty page.
            loadPlayerUrl(url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            finish();
        }
    }

    private void loadPlayerUrl(String streamUrl) throws UnsupportedEncodingException {
        // Encoding keeps characters such as '&' and '=' in the stream URL from breaking the form
        // fields; "a&b" becomes "a%26b".
        String postData = "link=" + java.net.URLEncoder.encode(streamUrl, "UTF-8");
        // get poster url if any
        String poster = getIntent().getStringExtra("poster");
        if (poster != null)
            postData += "&poster=" + java.net.URLEncoder.encode(poster, "UTF-8");
        // load url in webView
        AdConfig appConfig = new AdConfig(this);
        // The encoded body contains only ASCII, so the default charset used by getBytes() does not
        // change it.
        webView.postUrl(appConfig.getBaseUrl() + "player.nettv/", postData.getBytes());
    }
}
