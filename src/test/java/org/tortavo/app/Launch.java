/*
 * Walks Principal through the start-up a device would do, printing the WebView's last URL after
 * each step: launch, page finished, then two bridge calls made directly on the test thread.
 */
package org.tortavo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/* The start, not a test (it asserts nothing): `mvn test -Dtest=Launch` opens the app under Robolectric
 * through its launcher intent, finishes the page load and plays index.html's onload, printing what the WebView is sent. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Principal principal = Robolectric.buildActivity(Principal.class, launcher).setup().get();
        WebView webView = principal.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(webView);
        System.out.println("Launched " + launcher.getComponent().getClassName() + ", page loaded: " + web.getLastLoadedUrl());
        // Null when nothing built an alert dialog, so both the shown flag and the message are
        // guarded.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Play services dialog shows: " + (dialog != null && dialog.isShowing())
                + (dialog != null ? " (" + shadowOf(dialog).getMessage() + ")" : ""));

        // The shadow WebView never finishes a load on its own, so the handler is fired here and
        // the looper idled to run anything it posted.
        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
        System.out.println("After the page finished: " + web.getLastLoadedUrl());

        // The registered interface is Principal itself, so the cast gives back the same activity.
        Principal bridge = (Principal) web.getJavascriptInterface("androidInterface");
        bridge.initApp();
        System.out.println("After initApp(): " + web.getLastLoadedUrl());
        // With no Play services package installed, this sends the page nothing, so the printed URL
        // stays the same.
        bridge.checkIdGCM();
        System.out.println("After checkIdGCM(): " + web.getLastLoadedUrl());
    }
}
