/*
 * Hosts the inbox server's page in a WebView whose address comes from page(), built from the
 * stored link or web key plus an optional conversation. Back walks the page's history before
 * leaving, and the WebView is destroyed with the activity.
 */
package com.dorrino.texts;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * The inbox server's own page, for a phone that holds a web key. MainActivity hands off here with
 * its extras; "conv" names a conversation to open.
 */
public class WebActivity extends Activity {

    private WebView web;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        web = new WebView(this);
        // The page's script reads its connection data from the fragment.
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());     // the page's links open here
        setContentView(web);
        web.loadUrl(page(new Prefs(this), getIntent().getStringExtra(MainActivity.EXTRA_CONV)));
    }

    /**
     * The page's address. What it needs to connect goes in the fragment, which never leaves the
     * phone: the link's inbox id, token and key, or the web key alone when no link is held.
     */
    static String page(Prefs prefs, String conv) {
        Link link = prefs.link();
        String server = link != null ? link.server : prefs.server();
        // JSONObject.quote makes the key a valid JSON string inside the braces.
        String needs = link != null ? link.forPage() : "{\"key\":" + JSONObject.quote(prefs.key()) + "}";
        return server.replaceAll("/+$", "") + "/#page=" + Uri.encode(needs)
                + (conv != null && !conv.isEmpty() ? "&conv=" + Uri.encode(conv) : "");
    }

    @Override public void onBackPressed() {
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override protected void onDestroy() {
        web.destroy();
        super.onDestroy();
    }
}
