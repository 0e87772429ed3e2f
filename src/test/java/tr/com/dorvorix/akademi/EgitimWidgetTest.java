/*
 * Robolectric tests that drive the widget receiver with update and options-changed broadcasts,
 * then read its rendered views back through the shadow AppWidgetManager. cizdir stores a JSON
 * reply in the "egitim_widget" preferences under "yanit" before re-rendering. guncelle instead
 * triggers a network refresh against a local HttpServer, which records the Cookie header and holds
 * each reply until the serbest latch opens. Tests assert the texts, visibilities, colours and
 * click intents expected for each reply state and widget height.
 */
package tr.com.dorvorix.akademi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EgitimWidgetTest {

    /**
     * Ready reply with two pending items, one of them late, and a next item at 0% progress with an
     * urgent label; later tests derive variants from it with String.replace.
     */
    private static final String SIRADAKI = "{\"v\":1,\"durum\":\"hazir\",\"bekleyen\":2,"
            + "\"geciken\":1,\"siradaki\":{\"baslik\":\"KVKK\",\"ilerleme\":0,\"yol\":\"/egitimler/15\","
            + "\"etiket\":{\"metin\":\"2 gün gecikti\",\"acil\":true}}}";

    private final Application uygulama = RuntimeEnvironment.getApplication();
    private final AppWidgetManager yonetici = AppWidgetManager.getInstance(uygulama);
    /**
     * Widget id bound in kur; every broadcast and every getViewFor lookup targets it.
     */
    private final int kimlik = 7;
    /**
     * Reassigned after each broadcast and on each metin call, so assertions read the latest
     * rendered view rather than a stale one.
     */
    private View gorunum;

    // Testin kendi sunucusu: yapılandırmadaki adreste yanıt verir.
    private HttpServer sunucu;
    /**
     * These three fields are volatile because the test thread writes them while the server's
     * handler thread reads them, or the reverse for gelenCerez.
     */
    private volatile String yanit = "{}";
    private volatile int kod = 200;
    private volatile String gelenCerez;
    /**
     * Incremented only after the exchange is closed, so a wait on it ends after the body has
     * actually been sent.
     */
    private final AtomicInteger istekSayisi = new AtomicInteger();
    /**
     * One-shot gate: until it is counted down, the handler blocks for up to 5 seconds, so the
     * cached view can be asserted before any network reply lands. Once opened it stays open, so
     * later requests in the same test are answered immediately.
     */
    private final CountDownLatch serbest = new CountDownLatch(1);

    @Before
    public void kur() throws Exception {
        // Port 8080 on localhost is the same origin the test gives the session cookie for.
        sunucu = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        sunucu.createContext("/api/uygulama/widget", istek -> {
            gelenCerez = istek.getRequestHeaders().getFirst("Cookie");
            // Interruption is swallowed and a timeout simply lets the reply through, so a request
            // is answered within about 5 seconds either way.
            try { serbest.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            byte[] govde = yanit.getBytes(StandardCharsets.UTF_8);
            istek.sendResponseHeaders(kod, govde.length);
            istek.getResponseBody().write(govde);
            istek.close();
            istekSayisi.incrementAndGet();
        });
        sunucu.start();
        // Binding the id makes the shadow manager keep a rendered view for it that getViewFor can
        // return.
        shadowOf(yonetici).bindAppWidgetId(kimlik, new ComponentName(uygulama, EgitimWidget.class));
    }

    @After
    public void kapat() {
        sunucu.stop(0);
        serbest.countDown();
    }

    @Test
    public void guncelleme_onceOnbellek_sonraCerezleGelenYanit_hatadaOnbellekKalir() throws Exception {
        // Seeds the cache with the login state, so the first render must come from the cache
        // rather than the server.
        tercihler().edit().putString("yanit", "{\"durum\":\"giris\"}").commit();
        // The test later expects this exact cookie to arrive in the request's Cookie header.
        CookieManager.getInstance().setCookie("http://localhost:8080", "oturum=ayse");
        yanit = "{\"v\":1,\"durum\":\"yonetici\",\"ad\":\"Mehmet\"}";

        guncelle();
        // Checked while the handler is still held by the latch, so this title can only come from
        // the cached reply.
        assertEquals(uygulama.getString(R.string.widget_giris_baslik), metin(R.id.widget_baslik));
        serbest.countDown();
        // Polls up to 100 × 50 ms = 5 s for the background reply to reach the view.
        for (int i = 0; i < 100 && !metin(R.id.widget_baslik).equals("Merhaba Mehmet"); i++) {
            Thread.sleep(50);
        }
        assertEquals("Merhaba Mehmet", metin(R.id.widget_baslik));
        assertEquals("oturum=ayse", gelenCerez);
        assertTrue(tercihler().getString("yanit", "").contains("yonetici"));

        // Second round uses a 500 status with a login body; the test expects both the cache and
        // the view to keep the earlier manager reply.
        kod = 500;
        yanit = "{\"durum\":\"giris\"}";
        guncelle();
        // Waits for the second reply to be sent, then gives 300 ms more, because nothing signals
        // that the widget has finished ignoring a failed reply.
        for (int i = 0; i < 100 && istekSayisi.get() < 2; i++) Thread.sleep(50);
        Thread.sleep(300);
        assertTrue(tercihler().getString("yanit", "").contains("yonetici"));
        assertEquals("Merhaba Mehmet", metin(R.id.widget_baslik));
    }

    @Test
    public void gorunum_yanitinDurumunaGore() {
        // A reply with v set to 2 is expected to show the update-needed title, whatever its durum
        // is.
        cizdir("{\"v\":2,\"durum\":\"hazir\"}", 110);
        assertEquals(uygulama.getString(R.string.widget_guncelle_baslik), metin(R.id.widget_baslik));

        // Ready reply without a next item: completed title, count text, progress bar gone and a
        // button pointing at /egitimler.
        cizdir("{\"v\":1,\"durum\":\"hazir\",\"tamamlanan\":3}", 110);
        assertEquals(uygulama.getString(R.string.widget_tamam_baslik), metin(R.id.widget_baslik));
        assertEquals("3 eğitim tamamlandı", metin(R.id.widget_yuzde));
        assertEquals(View.GONE, gorunurluk(R.id.widget_ilerleme));
        assertEquals("/egitimler", dokun(R.id.widget_dugme).getStringExtra(EgitimWidget.YOL_EKI));

        // With geciken at 1, the counter is expected to show the late count, and the urgent label
        // gets its own colour.
        cizdir(SIRADAKI, 110);
        assertEquals(View.VISIBLE, gorunurluk(R.id.widget_sayac));
        assertEquals("1 eğitim gecikti", metin(R.id.widget_sayac));
        assertEquals("KVKK", metin(R.id.widget_baslik));
        assertEquals("%0", metin(R.id.widget_yuzde));
        assertEquals(View.VISIBLE, gorunurluk(R.id.widget_ilerleme));
        assertEquals("2 gün gecikti", metin(R.id.widget_son_tarih));
        assertEquals(0xFF3A1020, ((TextView) gorunum.findViewById(R.id.widget_son_tarih))
                .getCurrentTextColor());
        assertEquals("Başla", metin(R.id.widget_dugme));

        // At 40% progress with no late items, the counter falls back to the pending count of 2,
        // and the button reads "Devam" instead of "Başla".
        cizdir(SIRADAKI.replace("\"ilerleme\":0", "\"ilerleme\":40").replace("\"geciken\":1", "\"geciken\":0"), 110);
        assertEquals("2 eğitim bekliyor", metin(R.id.widget_sayac));
        assertEquals(40, ((ProgressBar) gorunum.findViewById(R.id.widget_ilerleme)).getProgress());
        assertEquals("Devam", metin(R.id.widget_dugme));

        cizdir("{\"v\":1,\"durum\":\"yonetici\",\"ad\":\"Mehmet\"}", 110);
        assertEquals("Merhaba Mehmet", metin(R.id.widget_baslik));
        assertEquals("Panel", metin(R.id.widget_dugme));
        assertEquals("/yonetim", dokun(R.id.widget_dugme).getStringExtra(EgitimWidget.YOL_EKI));

        cizdir("{\"v\":1,\"durum\":\"giris\"}", 110);
        assertEquals(uygulama.getString(R.string.widget_giris_baslik), metin(R.id.widget_baslik));
        assertEquals("Giriş yap", metin(R.id.widget_dugme));

        // An unrecognised durum is expected to fall back to the waiting title.
        cizdir("{\"v\":1,\"durum\":\"bilinmeyen\"}", 110);
        assertEquals(uygulama.getString(R.string.widget_bekleniyor_baslik), metin(R.id.widget_baslik));
    }

    @Test
    public void kucukBoy_ustEtiketVeIlerlemeGizlenir_buyuyunceGeriGelir() {
        // At a minimum height of 80 the top label is removed, the progress area is hidden but
        // keeps its space, and the title is limited to one line; at 120 all three are restored.
        cizdir(SIRADAKI, 80);
        assertEquals(View.GONE, gorunurluk(R.id.widget_ust_etiket));
        assertEquals(View.INVISIBLE, gorunurluk(R.id.widget_ilerleme_alani));
        assertEquals(1, ((TextView) gorunum.findViewById(R.id.widget_baslik)).getMaxLines());

        cizdir(SIRADAKI, 120);
        assertEquals(View.VISIBLE, gorunurluk(R.id.widget_ust_etiket));
        assertEquals(View.VISIBLE, gorunurluk(R.id.widget_ilerleme_alani));
        assertEquals(2, ((TextView) gorunum.findViewById(R.id.widget_baslik)).getMaxLines());
    }

    @Test
    public void dokunus_zeminUygulamayi_dugmeYoluAcar() {
        cizdir(SIRADAKI, 110);
        // A tap on the root is expected to open MainActivity without a path extra, while the
        // button carries the next item's yol.
        Intent zemin = dokun(R.id.widget_kok);
        assertEquals(MainActivity.class.getName(), zemin.getComponent().getClassName());
        assertNull(zemin.getStringExtra(EgitimWidget.YOL_EKI));
        assertEquals("/egitimler/15", dokun(R.id.widget_dugme).getStringExtra(EgitimWidget.YOL_EKI));
    }

    /**
     * Sends the same update broadcast the system would send for this id; in the first test this is
     * what reaches the local server.
     */
    private void guncelle() {
        yayinla(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{kimlik}));
    }

    /** Önbelleğe yanıtı yazar, boyut değişimi yayınıyla widget'ı yeniden çizdirir. */
    private void cizdir(String json, int boy) {
        // The options bundle is stored on the manager before the broadcast, so the receiver sees
        // the new height whether it reads the extra or the manager.
        tercihler().edit().putString("yanit", json).commit();
        Bundle secenekler = new Bundle();
        secenekler.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, boy);
        yonetici.updateAppWidgetOptions(kimlik, secenekler);
        yayinla(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, kimlik)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, secenekler));
    }

    /** Sistemin yaptığı gibi yayını manifestteki alıcıya gönderir. */
    private void yayinla(Intent yayin) {
        uygulama.sendBroadcast(yayin.setComponent(new ComponentName(uygulama, EgitimWidget.class)));
        // Draining the main looper makes onReceive finish before the view is read.
        shadowOf(Looper.getMainLooper()).idle();
        gorunum = shadowOf(yonetici).getViewFor(kimlik);
    }

    private Intent dokun(int gorunumKimligi) {
        // Clicking an inflated view fires its pending intent; Robolectric records the started
        // activity, and getNextStartedActivity removes and returns it, or gives null if nothing
        // was started.
        gorunum.findViewById(gorunumKimligi).performClick();
        return shadowOf(uygulama).getNextStartedActivity();
    }

    private int gorunurluk(int gorunumKimligi) {
        return gorunum.findViewById(gorunumKimligi).getVisibility();
    }

    private String metin(int gorunumKimligi) {
        // Refetched on every call so the polling loops see views re-rendered from the background
        // reply.
        gorunum = shadowOf(yonetici).getViewFor(kimlik);
        return ((TextView) gorunum.findViewById(gorunumKimligi)).getText().toString();
    }

    private SharedPreferences tercihler() {
        return uygulama.getSharedPreferences("egitim_widget", Context.MODE_PRIVATE);
    }
}
