package com.lannodor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannodor.admin.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import site.NoticeApi;

/**
 * Start of the admin app on its host, Robolectric: the site API stand-in on a free port with the
 * admin password from -Dlannodor.adminPassword, then MainActivity launched as Android launches it.
 * The WebView engine's part (page load events) is played here; the rest is the app's own code.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminApp {
    @Test public void start() throws Exception {
        HttpServer site = NoticeApi.start(0, System.getProperty("lannodor.adminPassword", "admin"));
        System.setProperty("lannodor.site", "http://127.0.0.1:" + site.getAddress().getPort());
        try {
            MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("title: " + app.getTitle() + ", site API stand-in: " + System.getProperty("lannodor.site"));
            System.out.println("splash up: " + (app.splash != null) + ", texts: " + texts(app.root));
            for (int load = 0; load < 2; load++) {   // first load, then the boot reload
                android.webkit.WebViewClient engine = shadowOf(app.web).getWebViewClient();
                engine.onPageStarted(app.web, shadowOf(app.web).getLastLoadedUrl(), null);
                engine.onPageFinished(app.web, shadowOf(app.web).getLastLoadedUrl());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            }
            String js = shadowOf(app.web).getLastEvaluatedJavascript();
            String anchor = js.substring(js.indexOf("var id='") + 8, js.indexOf("';"));
            System.out.println("page: " + shadowOf(app.web).getLastLoadedUrl() + "#" + anchor + ", splash up: " + (app.splash != null));
            app.drawer.open();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            System.out.println("drawer: " + texts(app.root));
        } finally {
            site.stop(0);
        }
    }

    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return "[" + ((TextView) v).getText() + "]";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
