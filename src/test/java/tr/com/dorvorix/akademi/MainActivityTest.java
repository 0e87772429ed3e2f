/*
 * Robolectric tests for MainActivity, each starting from an activity fully set up in baslat, with
 * a fake WebView package and a leftover old notification channel. They check the state the
 * activity sets up: the loaded server URL, system bar behaviour, no error logs, the notification
 * channel and the download-complete receiver's lifetime. Downloads are driven through the
 * WebView's registered DownloadListener, and completions are simulated with
 * ACTION_DOWNLOAD_COMPLETE broadcasts whose ids follow the order of requests in the shadow
 * DownloadManager. Other tests cover back navigation, widget path intents delivered through
 * newIntent, and the widget update broadcast sent on pause.
 */
package tr.com.dorvorix.akademi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application uygulama = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> denetim;
    private MainActivity etkinlik;
    private WebView gorunum;

    @Before
    public void baslat() {
        // Capacitor WebView sürümüne bakar; gerçek cihazda bunu sistem verir.
        PackageInfo paket = new PackageInfo();
        paket.packageName = "com.google.android.webview";
        paket.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(paket);
        // Created before setup so the tests can show that the activity deletes it; importance 3 is
        // IMPORTANCE_DEFAULT.
        uygulama.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(MainActivity.ESKI_KANAL, "Eski", 3));
        // setup() runs the activity through create, start, resume and visible, so everything the
        // tests read has already been initialised.
        denetim = Robolectric.buildActivity(MainActivity.class).setup();
        etkinlik = denetim.get();
        gorunum = etkinlik.getBridge().getWebView();
    }

    @Test
    public void baslayinca_kopruKurulur_sunucuAdresiYuklenir() {
        assertEquals("http://localhost:8080", shadowOf(gorunum).getLastLoadedUrl());
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                WindowCompat.getInsetsController(etkinlik.getWindow(),
                        etkinlik.getWindow().getDecorView()).getSystemBarsBehavior());
        // Any log entry at ERROR or above during startup fails the test, and the failure message
        // carries its tag and text.
        for (ShadowLog.LogItem kayit : ShadowLog.getLogs()) {
            assertFalse(kayit.tag + ": " + kayit.msg, kayit.type >= Log.ERROR);
        }
        // The download-complete receiver must be registered while the activity lives and
        // unregistered once it is destroyed.
        Intent bitti = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        assertTrue(shadowOf(uygulama).hasReceiverForIntent(bitti));
        denetim.destroy();
        assertFalse(shadowOf(uygulama).hasReceiverForIntent(bitti));
    }

    @Test
    public void bildirimKanali_kendiSesiTitresimVeIsikla_eskiKanalSilinir() {
        NotificationManager yonetici = uygulama.getSystemService(NotificationManager.class);
        NotificationChannel kanal = yonetici.getNotificationChannel(MainActivity.KANAL);
        assertEquals("Eğitim bildirimleri", kanal.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, kanal.getImportance());
        // The expected sound URI is built from the package name and the raw resource id.
        assertEquals(Uri.parse("android.resource://tr.com.dorvorix.akademi/"
                + R.raw.umit_bildirim), kanal.getSound());
        assertArrayEquals(new long[]{0, 60, 90, 120}, kanal.getVibrationPattern());
        assertEquals(Color.parseColor("#AA024F"), kanal.getLightColor());
        assertNull(yonetici.getNotificationChannel(MainActivity.ESKI_KANAL));
    }

    @Test
    public void geriTusu_gecmisVarsaGeriGider_yoksaKapatir() {
        // Fakes WebView history: with history, back calls goBack exactly once and the activity
        // stays open; without it, the activity finishes.
        shadowOf(gorunum).setCanGoBack(true);
        etkinlik.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(gorunum).getGoBackInvocations());
        assertFalse(etkinlik.isFinishing());

        shadowOf(gorunum).setCanGoBack(false);
        etkinlik.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(etkinlik.isFinishing());
    }

    @Test
    public void indirme_cerezVeAjanlaSistemIndiricisine_kotuAdresUyarir() {
        String adres = "http://localhost:8080/dosyalar/sertifika.pdf";
        // The cookie is set for the download's own URL; the request is expected to copy it into a
        // Cookie header, along with the user agent handed to the listener.
        CookieManager.getInstance().setCookie(adres, "oturum=abc");
        indir(adres, "application/pdf");
        // The shadow DownloadManager numbers requests from 0 in enqueue order, so istek(n) is the
        // test's n-th queued download.
        ShadowDownloadManager.ShadowRequest istek = istek(0);
        assertEquals(Uri.parse(adres), istek.getUri());
        assertTrue(istek.getRequestHeaders().contains(Pair.create("Cookie", "oturum=abc")));
        assertTrue(istek.getRequestHeaders().contains(Pair.create("User-Agent", "Ajan/1")));
        assertEquals("sertifika.pdf", istek.getTitle());
        assertTrue(istek.getDestination().getPath().endsWith("/Download/sertifika.pdf"));
        assertEquals("İndiriliyor: sertifika.pdf", ShadowToast.getTextOfLatestToast());

        // An address that is not a full URL is expected to produce the failure toast instead of a
        // download.
        indir("dosya.pdf", "application/pdf");
        assertEquals("Dosya indirilemedi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guncelleme_apkBitinceKurucuAcilir_baskaIndirmeVeDosyasizlikAyri() {
        // Request 0 is an ordinary PDF and request 1 is an update, identified by APK_TURU.
        indir("http://localhost:8080/belge.pdf", "application/pdf");
        indir("http://localhost:8080/akademi.apk", MainActivity.APK_TURU);
        assertEquals("Güncelleme indiriliyor…", ShadowToast.getTextOfLatestToast());

        // Başka indirmenin bitişi yok sayılır; dosyası olmayan güncelleme uyarır.
        indirmeBitti(0);
        // Completion of id 0 is not the update, so no new toast appears and the count stays at the
        // two start toasts.
        assertEquals(2, ShadowToast.shownToastCount());
        // Id 1 was never marked successful, so its completion is expected to report a failed
        // update.
        indirmeBitti(1);
        assertEquals("Güncelleme indirilemedi", ShadowToast.getTextOfLatestToast());

        // The type here is null, so the .apk address alone must mark this download as an update.
        indir("http://localhost:8080/yeni.apk", null);
        istek(2).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        indirmeBitti(2);
        Intent kurulum = shadowOf(etkinlik).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, kurulum.getAction());
        assertEquals(MainActivity.APK_TURU, kurulum.getType());
        assertEquals(indirici().getUriForDownloadedFile(2), kurulum.getData());
        // The installer is expected to get read permission on the downloaded file's URI.
        assertTrue((kurulum.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Kurucu yoksa dosyanın yeri söylenir.
        shadowOf(uygulama).checkActivities(true);
        indir("http://localhost:8080/yeni.apk", null);
        istek(3).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        indirmeBitti(3);
        assertEquals("Kurulum için İndirilenler'den dosyayı açın",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void widgetYolu_ayniSunucudakiGoreliYolAcilir_digerleriReddedilir() {
        // A protocol-relative host, a path without a leading slash and a path containing a
        // backslash are each rejected, so the loaded URL stays at the start address.
        for (String kotu : new String[]{"//baska.site/x", "egitimler", "/a\\b"}) {
            denetim.newIntent(new Intent().putExtra(EgitimWidget.YOL_EKI, kotu));
            assertEquals("http://localhost:8080", shadowOf(gorunum).getLastLoadedUrl());
        }
        // A path with a leading slash is appended to the server origin.
        denetim.newIntent(new Intent().putExtra(EgitimWidget.YOL_EKI, "/egitimler/7"));
        assertEquals("http://localhost:8080/egitimler/7", shadowOf(gorunum).getLastLoadedUrl());
    }

    @Test
    public void duraklayinca_widgetYenilenir() {
        AppWidgetManager yonetici = AppWidgetManager.getInstance(uygulama);
        // Binds id 7 so the update broadcast sent on pause has a widget to target.
        shadowOf(yonetici).bindAppWidgetId(7, new ComponentName(uygulama, EgitimWidget.class));
        denetim.pause();
        // Idling runs the widget receiver, so a rendered view exists for id 7 when it is checked.
        shadowOf(Looper.getMainLooper()).idle();

        Intent yayin = shadowOf(uygulama).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, yayin.getAction());
        assertArrayEquals(new int[]{7}, yayin.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        assertTrue(shadowOf(yonetici).getViewFor(7) != null);
    }

    private void indir(String adres, String tur) {
        DownloadListener dinleyici = shadowOf(gorunum).getDownloadListener();
        // The arguments are url, user agent, content disposition (null), MIME type and a content
        // length of 1.
        dinleyici.onDownloadStart(adres, "Ajan/1", null, tur, 1);
    }

    private DownloadManager indirici() {
        return uygulama.getSystemService(DownloadManager.class);
    }

    private ShadowDownloadManager.ShadowRequest istek(long kimlik) {
        // The outer shadowOf wraps the Request returned for this id, so its headers, title,
        // destination and status can be read or set.
        return shadowOf(shadowOf(indirici()).getRequest(kimlik));
    }

    private void indirmeBitti(long kimlik) {
        uygulama.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, kimlik));
        // Idling lets the activity's receiver handle the broadcast before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
