/*
 * Checks the push path end to end: a GCM-style broadcast goes through the app's receiver to a
 * posted notification, whose content intent then opens Principal and decides what the page is
 * sent. push() sends one broadcast, runs the main looper so it is delivered, and reads back
 * notification id 1. The stored "contador" carries over between pushes within a test, which is how
 * a second message turns into a summary. openAndFinishLoading builds Principal from a given intent
 * and fires onPageFinished by hand, since the shadow WebView loads nothing itself.
 */
package org.tortavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest {
    private Application app;
    private NotificationManager notifications;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        preferences = app.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
    }

    /* A push message as GCM broadcasts it to the app. */
    private Notification push(String entradilla, String tipo) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("org.tortavo.app")
                .putExtra("titulo", "Carrera de Navidad").putExtra("entradilla", entradilla)
                .putExtra("mensaje", "Mensaje completo").putExtra("accion", "verNoticia")
                .putExtra("datos", "42").putExtra("urlprevia", "noticias").putExtra("tipo", tipo);
        app.sendBroadcast(message);
        // Broadcasts are delivered on the main looper, so without idling it no notification would
        // exist yet.
        ShadowLooper.idleMainLooper();
        // Single and summed messages both appear under id 1, so a later push replaces the earlier
        // one.
        return shadowOf(notifications).getNotification(1);
    }

    @Test
    public void aMessageBecomesANotificationThatOpensThePage() {
        Notification notif = push("Inscripciones abiertas", "0");
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Carrera de Navidad", notif.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Inscripciones abiertas", notif.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.carrerasblack, notif.getSmallIcon().getResId());
        assertNotNull(notif.getLargeIcon());
        // contador starts unset, so the receiver passes its default of 1.
        assertEquals(1, notif.number);
        // The saved intent carries accion as metodo and datos as dato, and keeps urlprevia.
        Intent open = shadowOf(notif.contentIntent).getSavedIntent();
        assertEquals(Principal.NOTIFICACION, open.getComponent().getClassName());
        assertEquals("verNoticia", open.getStringExtra("metodo"));
        assertEquals("42", open.getStringExtra("dato"));
        assertEquals("noticias", open.getStringExtra("urlprevia"));
    }

    @Test
    public void aSecondMessageIsSummedUpAndOpeningTheAppMovesToTheMessages() {
        push("Inscripciones abiertas", "0");
        Notification notif = push("Dorsales", "3");
        // The second push saw contador 2, so the one notification becomes a summary counting both
        // messages.
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Tiene varios mensajes de eventos-app.example", notif.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, notif.number);

        ShadowWebView web = openAndFinishLoading(shadowOf(notif.contentIntent).getSavedIntent());
        // Opening from the summary puts the count back to 1 and moves the page to the messages
        // instead of running verNoticia.
        assertEquals(1, preferences.getInt("contador", 0));
        assertEquals("javascript:movePage('#respuestaMSJ')", web.getLastLoadedUrl());

        // A plain launch leaves the start page alone.
        web = openAndFinishLoading(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals("file:///android_asset/www/index.html", web.getLastLoadedUrl());
    }

    @Test
    public void onlyTheAppsOwnNotificationNamesAPageMethod() {
        // Extras name no page method when the intent targets Principal itself rather than the
        // notification entry.
        ShadowWebView web = openAndFinishLoading(new Intent(app, Principal.class)
                .putExtra("metodo", "movePage").putExtra("dato", "#noticias"));
        assertEquals("file:///android_asset/www/index.html", web.getLastLoadedUrl());

        web = openAndFinishLoading(new Intent().setClassName(app, Principal.NOTIFICACION).putExtra("dato", "42"));
        assertEquals("file:///android_asset/www/index.html", web.getLastLoadedUrl());
    }

    private static ShadowWebView openAndFinishLoading(Intent intent) {
        // setup() runs the create-start-resume cycle, which sends the start page; onPageFinished
        // is then fired with that URL so the page-finished handling runs.
        WebView webView = Robolectric.buildActivity(Principal.class, intent).setup().get().findViewById(R.id.webview);
        ShadowWebView web = shadowOf(webView);
        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        return web;
    }

    @Test
    public void theLargeIconFollowsTheTipoAndAnEmptyEntradillaShowsTheMensaje() {
        // An empty entradilla makes the text fall back to mensaje; the large icon's centre pixel
        // is compared for two tipo values.
        Notification notif = push("", "2");
        assertEquals("Mensaje completo", notif.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0xff1e5ac8, notif.getLargeIcon().getBitmap().getPixel(24, 24));
        // Puts the count back to 1 so the next push is drawn as a single message with its own
        // icon, not a summary.
        preferences.edit().putInt("contador", 1).commit();
        notif = push("Dorsales", "99");
        assertEquals(0xffff8c00, notif.getLargeIcon().getBitmap().getPixel(24, 24));
    }
}
