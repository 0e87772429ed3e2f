package tr.com.dorvorix.akademi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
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

    @Before
    public void webViewPaketi() {
        // Capacitor WebView sürümüne bakar; gerçek cihazda bunu sistem verir.
        PackageInfo paket = new PackageInfo();
        paket.packageName = "com.google.android.webview";
        paket.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(paket);
    }

    @Test
    public void baslayinca_kopruKurulurVeSunucuAdresiYuklenir() {
        ActivityController<MainActivity> denetim =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity etkinlik = denetim.get();

        assertEquals("http://localhost:8080",
                shadowOf(etkinlik.getBridge().getWebView()).getLastLoadedUrl());
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                WindowCompat.getInsetsController(etkinlik.getWindow(),
                        etkinlik.getWindow().getDecorView()).getSystemBarsBehavior());
        Intent bitti = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(bitti));
        for (ShadowLog.LogItem kayit : ShadowLog.getLogs()) {
            assertFalse(kayit.tag + ": " + kayit.msg, kayit.type >= Log.ERROR);
        }

        denetim.destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(bitti));
    }

    @Test
    public void bildirimKanali_kendiSesiTitresimVeIsikla_eskiKanalSilinir() {
        NotificationManager y = RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class);
        y.createNotificationChannel(new NotificationChannel(MainActivity.ESKI_KANAL, "Eski",
                NotificationManager.IMPORTANCE_DEFAULT));
        Robolectric.buildActivity(MainActivity.class).setup();

        NotificationChannel kanal = y.getNotificationChannel(MainActivity.KANAL);
        assertEquals("Eğitim bildirimleri", kanal.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, kanal.getImportance());
        assertEquals(Uri.parse("android.resource://tr.com.dorvorix.akademi/"
                + R.raw.umit_bildirim), kanal.getSound());
        assertArrayEquals(new long[]{0, 60, 90, 120}, kanal.getVibrationPattern());
        assertEquals(Color.parseColor("#AA024F"), kanal.getLightColor());
        assertNull(y.getNotificationChannel(MainActivity.ESKI_KANAL));
    }

    @Test
    public void geriTusu_gecmisVarsaGeriGider_yoksaKapatir() {
        MainActivity etkinlik = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView gorunum = etkinlik.getBridge().getWebView();

        shadowOf(gorunum).setCanGoBack(true);
        etkinlik.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(gorunum).getGoBackInvocations());
        assertFalse(etkinlik.isFinishing());

        shadowOf(gorunum).setCanGoBack(false);
        etkinlik.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(gorunum).getGoBackInvocations());
        assertTrue(etkinlik.isFinishing());
    }

    @Test
    public void indirme_cerezVeAjanlaSistemIndiricisine_kotuAdresUyarir() {
        MainActivity etkinlik = Robolectric.buildActivity(MainActivity.class).setup().get();
        String adres = "http://localhost:8080/dosyalar/sertifika.pdf";
        CookieManager.getInstance().setCookie(adres, "oturum=abc");
        DownloadListener dinleyici = shadowOf(etkinlik.getBridge().getWebView()).getDownloadListener();

        dinleyici.onDownloadStart(adres, "Ajan/1", null, "application/pdf", 10);
        ShadowDownloadManager.ShadowRequest istek = shadowOf(shadowOf(indirici()).getRequest(0));
        assertEquals(Uri.parse(adres), istek.getUri());
        assertTrue(istek.getRequestHeaders().contains(Pair.create("Cookie", "oturum=abc")));
        assertTrue(istek.getRequestHeaders().contains(Pair.create("User-Agent", "Ajan/1")));
        assertEquals("sertifika.pdf", istek.getTitle());
        assertTrue(istek.getDestination().getPath().endsWith(
                Environment.DIRECTORY_DOWNLOADS + "/sertifika.pdf"));
        assertEquals("İndiriliyor: sertifika.pdf", ShadowToast.getTextOfLatestToast());

        dinleyici.onDownloadStart("dosya.pdf", "Ajan/1", null, "application/pdf", 10);
        assertEquals("Dosya indirilemedi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guncelleme_apkBitinceKurucuAcilir_baskaIndirmeVeDosyasizlikAyri() {
        MainActivity etkinlik = Robolectric.buildActivity(MainActivity.class).setup().get();
        DownloadListener dinleyici = shadowOf(etkinlik.getBridge().getWebView()).getDownloadListener();
        dinleyici.onDownloadStart("http://localhost:8080/belge.pdf", "A", null, "application/pdf", 1);
        dinleyici.onDownloadStart("http://localhost:8080/akademi.apk", "A", null,
                MainActivity.APK_TURU, 1);
        assertEquals("Güncelleme indiriliyor…", ShadowToast.getTextOfLatestToast());

        // Başka indirmenin bitişi yok sayılır; dosyası olmayan güncelleme uyarır.
        indirmeBitti(0);
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(etkinlik).getNextStartedActivity());
        indirmeBitti(1);
        assertEquals("Güncelleme indirilemedi", ShadowToast.getTextOfLatestToast());

        dinleyici.onDownloadStart("http://localhost:8080/yeni.apk", "A", null, null, 1);
        shadowOf(shadowOf(indirici()).getRequest(2)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        indirmeBitti(2);
        Intent kurulum = shadowOf(etkinlik).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, kurulum.getAction());
        assertEquals(MainActivity.APK_TURU, kurulum.getType());
        assertEquals(indirici().getUriForDownloadedFile(2), kurulum.getData());
        assertTrue((kurulum.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Kurucu yoksa dosyanın yeri söylenir.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        dinleyici.onDownloadStart("http://localhost:8080/yeni.apk", "A", null, null, 1);
        shadowOf(shadowOf(indirici()).getRequest(3)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        indirmeBitti(3);
        assertEquals("Kurulum için İndirilenler'den dosyayı açın",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void widgetYolu_ayniSunucudakiGoreliYolAcilir_digerleriReddedilir() {
        ActivityController<MainActivity> denetim =
                Robolectric.buildActivity(MainActivity.class).setup();
        WebView gorunum = denetim.get().getBridge().getWebView();

        for (String kotu : new String[]{"//baska.site/x", "egitimler", "/a\\b"}) {
            denetim.newIntent(new Intent().putExtra(EgitimWidget.YOL_EKI, kotu));
            assertEquals("http://localhost:8080", shadowOf(gorunum).getLastLoadedUrl());
        }
        denetim.newIntent(new Intent().putExtra(EgitimWidget.YOL_EKI, "/egitimler/7"));
        assertEquals("http://localhost:8080/egitimler/7", shadowOf(gorunum).getLastLoadedUrl());
    }

    private static DownloadManager indirici() {
        return (DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private static void indirmeBitti(long kimlik) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, kimlik));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
