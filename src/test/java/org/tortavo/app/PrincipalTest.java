/*
 * Exercises Principal, the activity hosting the app's WebView page, through the bridge methods the
 * page calls and the clients attached to the WebView. A custom shadow records every URL the
 * WebView is sent, so tests can check the exact sequence of javascript: calls rather than only the
 * last. Each test starts from a fresh activity launched by the launcher intent, with the start
 * page already sent; SharedPreferences begin empty, and Play services count as absent until a test
 * installs their package.
 */
package org.tortavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

/**
 * Applies the recording shadow to every WebView created in these tests, including the one
 * Principal inflates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrincipalTest.ShadowWebViewSent.class)
public class PrincipalTest {

    /* Keeps every URL the WebView is sent: ShadowWebView keeps only the last. */
    @Implements(WebView.class)
    public static class ShadowWebViewSent extends ShadowWebView {
        /**
         * Kept in send order, starting with the start page sent during setup.
         */
        final List<String> sent = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            sent.add(url);
            // Passing the call on keeps getLastLoadedUrl and the rest of the shadow behaviour
            // working.
            super.loadUrl(url);
        }
    }

    private Principal principal;
    private WebView webView;
    private List<String> sent;

    @Before
    public void start() {
        Context app = RuntimeEnvironment.getApplication();
        principal = Robolectric.buildActivity(Principal.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        webView = principal.findViewById(R.id.webview);
        // The list belongs to this activity's WebView shadow, so tests may clear it to look only
        // at later calls.
        sent = ((ShadowWebViewSent) Shadow.extract(webView)).sent;
    }

    @Test
    public void startShowsThePageWithTheBridgeAndWarnsWhenPlayServicesAreMissing() throws Exception {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertSame(principal, shadowOf(webView).getJavascriptInterface("androidInterface"));
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        // Throws if the start page is missing from the assets.
        principal.getAssets().open("www/index.html").close();
        // No Play services package is installed by default, so start-up shows a warning dialog but
        // keeps the activity open.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(principal.isFinishing());
    }

    @Test
    public void initAppAsksForAUserOnceThenLoadsTheSavedOne() {
        principal.initApp();
        // First run with no saved user: setMostrarAviso('si') is sent and stored, then crearUser
        // with a device string such as 'android;<release>;<maker> -- <model>'.
        assertEquals(List.of("file:///android_asset/www/index.html", "javascript:setMostrarAviso('si')",
                "javascript:crearUser('android;" + Build.VERSION.RELEASE + ";" + Build.MANUFACTURER + " -- " + Build.MODEL + "')"),
                sent);
        assertEquals("si", principal.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("avisoMostrado", null));

        principal.SavePreferences("7", "clave", "2026-12-16", "abc");
        sent.clear();
        principal.initApp();
        // Once a profile is saved, initApp sends only loadUserData with the nine stored fields,
        // the eighth being the stored avisoMostrado.
        assertEquals(List.of("javascript:loadUserData('7;clave;2026-12-16;no;no;no;no;si;abc')"), sent);
    }

    @Test
    public void savedProfileIsReadBackInOrderAndSentEscaped() {
        // Unset fields read as 'no', giving nine of them joined by ';'.
        assertEquals("no;no;no;no;no;no;no;no;no", principal.getUser_2());
        principal.UpdatePreferences("movil", "600111222");
        principal.SavePreferences("7", "o'k\\", "2026-12-16", "abc");
        // movil lands in the fifth field; the four SavePreferences values fill fields one to three
        // and nine.
        assertEquals("7;o'k\\;2026-12-16;no;600111222;no;no;no;abc", principal.getUser_2());
        // Only the copy sent to the page is escaped: o'k\ becomes o\'k\\ so the single-quoted JS
        // string stays intact.
        assertEquals("javascript:loadUserData('7;o\\'k\\\\;2026-12-16;no;600111222;no;no;no;abc')",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void checkIdGCMRegistersOnlyWithPlayServices() {
        // Without Play services nothing is sent beyond the start page.
        principal.checkIdGCM();
        assertEquals(List.of("file:///android_asset/www/index.html"), sent);

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(principal.getPackageManager()).installPackage(gms);
        // Runs the registration task inline, so its result is sent before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        principal.checkIdGCM();
        // The id ends in a random part, so only its package and sender prefix is checked.
        assertTrue(shadowOf(webView).getLastLoadedUrl(),
                shadowOf(webView).getLastLoadedUrl().startsWith("javascript:register_GCM('org.tortavo.app:YOUR_GCM_SENDER_ID:"));

        // A stored idGCM is sent as it is, with no new registration.
        principal.UpdatePreferences("idGCM", "guardado");
        principal.checkIdGCM();
        assertEquals("javascript:register_GCM('guardado')", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void getInternetFollowsTheNetworks() {
        // The default shadow network is connected; replacing the mobile entry with a disconnected
        // one turns the result false.
        assertTrue(principal.getInternet());
        shadowOf((ConnectivityManager) principal.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
        assertFalse(principal.getInternet());
    }

    @Test
    public void llamadaTelefonoOpensTheDialer() {
        principal.llamadaTelefono("600111222");
        Intent dial = shadowOf(principal).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:600111222", dial.getDataString());
    }

    @Test
    public void logJavaScriptWritesToTheLog() {
        principal.logJavaScript("cargar", "hecho");
        // The bridge logs under tag AndroidToJs as "name: message".
        assertEquals("cargar: hecho", ShadowLog.getLogsForTag("AndroidToJs").get(0).msg);
    }

    @Test
    public void linksOutsideTheAssetsAskFirst() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Pages under the app's assets load in place, with no dialog.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/www/otra.html"));
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        // Other schemes are held back: the page gets completado('') and a confirmation dialog
        // opens.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:600111222"));
        assertEquals("javascript:completado('')", shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirmar acción", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Se marcará un número de teléfono"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work run before looking for a started activity.
        ShadowLooper.idleMainLooper();
        Intent view = shadowOf(principal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("tel:600111222", view.getDataString());

        client.shouldOverrideUrlLoading(webView, "https://eventos-app.example/");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Se abrirá el enlace en su navegador"));
        // Cancelling only closes the dialog; no activity is started.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(principal).getNextStartedActivity());
    }

    @Test
    public void jsAlertShowsTheMessageAndConfirms() {
        boolean[] confirmed = {false};
        // The JsResult reports its confirm into the array; onJsAlert confirms at once, before the
        // dialog is dismissed.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "file:///android_asset/www/index.html", "Hola", result));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Hola", shadowOf(dialog).getMessage().toString());
        assertTrue(confirmed[0]);
    }

    @Test
    public void backGoesBackInThePageThenLeaves() {
        shadowOf(webView).pushEntryToHistory("file:///android_asset/www/index.html");
        shadowOf(webView).pushEntryToHistory("file:///android_asset/www/index.html#noticias");
        // With two history entries the first back press steps back in the page; the second, with
        // no history left, finishes the activity.
        principal.onBackPressed();
        assertFalse(principal.isFinishing());
        assertFalse(webView.canGoBack());
        principal.onBackPressed();
        assertTrue(principal.isFinishing());
    }
}
