package tr.com.dorvorix.akademi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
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
}
