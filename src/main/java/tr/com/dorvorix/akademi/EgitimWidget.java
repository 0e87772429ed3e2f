/*
 * Home-screen widget provider that draws each widget instance from a JSON answer cached in shared
 * preferences, then refreshes that answer with an HTTP GET that carries the WebView's cookies.
 * onUpdate first draws the requested instances from the cache. It then starts a background thread,
 * kept alive by goAsync, that fetches, stores and redraws every active instance. Size changes
 * redraw from the cache alone. ciz maps the "v" and "durum" fields to texts, visibilities and a
 * button path, which uygulamayiAc hands to MainActivity.
 */
package tr.com.dorvorix.akademi;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.RemoteViews;

import com.getcapacitor.CapConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Ana ekran widget'ı. Veriyi uygulamanın WebView çereziyle sunucudan çeker;
 * son yanıt önbelleğe yazılır, böylece istek yapılmadan da bir şey gösterilir.
 */
public class EgitimWidget extends AppWidgetProvider {

    private static final String ETIKET = "EgitimWidget";
    private static final String ONBELLEK = "egitim_widget";
    private static final String ONBELLEK_ANAHTARI = "yanit";
    /**
     * Applied below both to connecting and to reading, in milliseconds, so a stalled server cannot
     * hold the update thread indefinitely.
     */
    private static final int ZAMAN_ASIMI_MS = 8000;
    /** Bu uygulamanın anladığı API şekli; daha yenisi gelirse güncelleme isteriz. */
    private static final int DESTEKLENEN_SURUM = 1;

    /** Bu yüksekliğin (dp) altında widget sıkışık düzende çizilir. */
    private static final int ALCAK_DP = 100;

    /** Widget'tan açılan sayfanın yolunu taşıyan Intent eki. */
    static final String YOL_EKI = "widget_yol";

    /** Uygulamadan tetiklenen yeniden çizim: etkin widget'lara güncelleme yayını gönderir. */
    static void yenile(Context baglam) {
        AppWidgetManager yonetici =
            AppWidgetManager.getInstance(baglam);
        int[] aktif = yonetici.getAppWidgetIds(
            new ComponentName(baglam, EgitimWidget.class));
        // No widget is placed, so there is nothing to redraw and no broadcast is sent.
        if (aktif.length == 0) return;
        // An explicit intent to this provider, so only it receives the update and runs the full
        // onUpdate cycle: cached draw, then fetch.
        Intent yayin = new Intent(baglam, EgitimWidget.class);
        yayin.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Passing every active ID makes onUpdate receive them all in kimlikler.
        yayin.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, aktif);
        baglam.sendBroadcast(yayin);
    }

    @Override
    public void onUpdate(Context baglam, AppWidgetManager yonetici, int[] kimlikler) {
        // Önce önbellekten çiz: uygulama kapalıyken de ekranda bir şey olsun.
        JSONObject onbellek = onbellektenOku(baglam);
        // Drawing from the cache comes before any network work. The widget therefore shows the
        // last known state, or the waiting state when the cache is empty, even if the fetch later
        // fails.
        for (int kimlik : kimlikler) ciz(baglam, yonetici, kimlik, onbellek);

        String tabanAdresi;
        String cerez;
        try {
            // İsteği uygulamanın KENDİ tarayıcı yığınıyla atıyoruz: çerez oradadır.
            tabanAdresi = CapConfig.loadDefault(baglam).getServerUrl();
            // getCookie can return null when nothing is stored for the base address; getir then
            // sends the request without a Cookie header.
            cerez = CookieManager.getInstance().getCookie(tabanAdresi);
        } catch (Exception e) {
            Log.w(ETIKET, "Sunucu adresi ya da çerez okunamadı", e);
            return;
        }
        // Without a server address there is nothing to fetch, and the cached drawing stays.
        if (tabanAdresi == null) return;

        // goAsync keeps this broadcast alive after onUpdate returns, while the thread works.
        // finish must then be reached exactly once, which the finally block below guarantees on
        // every path.
        final PendingResult bekleyen = goAsync();
        // The application context is used inside the thread because it outlives this receiver
        // call.
        final Context baglamUyg = baglam.getApplicationContext();
        // Network I/O cannot run on the main thread, where onUpdate is called.
        new Thread(() -> {
            try {
                JSONObject veri = getir(tabanAdresi, cerez);
                // This early return still runs the finally block, so finish is called and the
                // cached drawing made above remains.
                if (veri == null) return; // Ağ yok, yetki yok, biçim bozuk — önbellek yeter.

                // Stored before drawing, so later size changes and the next onUpdate start from
                // this answer.
                onbellegeYaz(baglamUyg, veri);
                AppWidgetManager yoneticiUyg = AppWidgetManager.getInstance(baglamUyg);
                // IDs are looked up again rather than reusing kimlikler, so every active instance
                // gets the fresh data, not only those named in this broadcast.
                int[] ids = yoneticiUyg.getAppWidgetIds(new ComponentName(baglamUyg, EgitimWidget.class));
                for (int id : ids) ciz(baglamUyg, yoneticiUyg, id, veri);
            } finally {
                // finish() her yolda bir kere çağrılır.
                bekleyen.finish();
            }
        }).start();
    }

    /** Boyut değişti: önbellekteki veriyle yeniden çiz. */
    @Override
    public void onAppWidgetOptionsChanged(Context baglam, AppWidgetManager yonetici,
            int widgetId, Bundle secenekler) {
        ciz(baglam, yonetici, widgetId, onbellektenOku(baglam));
    }

    /** Veri alınamazsa null. */
    private static JSONObject getir(String tabanAdresi, String cerez) {
        HttpURLConnection baglanti = null;
        try {
            // Trailing slashes are stripped before appending. A base ending in "/" or "//" yields
            // exactly one slash before "api".
            String yol = tabanAdresi.replaceAll("/+$", "") + "/api/uygulama/widget";
            baglanti = (HttpURLConnection) new URL(yol).openConnection();
            baglanti.setConnectTimeout(ZAMAN_ASIMI_MS);
            baglanti.setReadTimeout(ZAMAN_ASIMI_MS);
            // Redirects are not followed, so a 3xx answer fails the 200 check below and yields
            // null.
            baglanti.setInstanceFollowRedirects(false);
            baglanti.setRequestProperty("Accept", "application/json");
            baglanti.setRequestProperty("User-Agent", "UmitAkademiWidget/1");
            if (cerez != null && !cerez.isEmpty()) {
                // Set only when a cookie exists. Without it the request is anonymous, and the
                // server's answer decides which state is drawn.
                baglanti.setRequestProperty("Cookie", cerez);
            }

            // Any other status, including 204 and 3xx, means no data, and the caller keeps the
            // cache.
            if (baglanti.getResponseCode() != 200) return null;

            try (InputStream akis = baglanti.getInputStream()) {
                ByteArrayOutputStream cikis = new ByteArrayOutputStream();
                byte[] tampon = new byte[4096];
                int okunan;
                while ((okunan = akis.read(tampon)) != -1) cikis.write(tampon, 0, okunan);
                // The body is buffered in 4 KB chunks and decoded as UTF-8. A body that is not a
                // JSON object throws and ends in the catch with null.
                return new JSONObject(cikis.toString(StandardCharsets.UTF_8.name()));
            }
        } catch (Exception e) {
            // Yalnız istisnanın türü yazılır; ayrıntısı adres içerebilir.
            Log.i(ETIKET, "Widget verisi alınamadı: " + e.getClass().getSimpleName());
            // Timeouts, connection errors and parse errors all end here the same way.
            return null;
        } finally {
            // Runs on every path, including the early null return.
            if (baglanti != null) baglanti.disconnect();
        }
    }

    private static JSONObject onbellektenOku(Context baglam) {
        String yazi = tercihler(baglam).getString(ONBELLEK_ANAHTARI, null);
        // Nothing has been cached yet. ciz draws a null as the waiting state.
        if (yazi == null) return null;
        // Stored text that no longer parses is treated like an empty cache.
        try { return new JSONObject(yazi); } catch (Exception e) { return null; }
    }

    private static void onbellegeYaz(Context baglam, JSONObject veri) {
        // apply updates the in-memory value at once and writes to disk asynchronously, so the
        // fetch thread does not wait.
        tercihler(baglam).edit().putString(ONBELLEK_ANAHTARI, veri.toString()).apply();
    }

    private static SharedPreferences tercihler(Context baglam) {
        return baglam.getSharedPreferences(ONBELLEK, Context.MODE_PRIVATE);
    }

    private static void ciz(Context baglam, AppWidgetManager yonetici, int widgetId, JSONObject veri) {
        // Built fresh from the layout on each call, so any view not touched below keeps its layout
        // default.
        RemoteViews gorunum = new RemoteViews(baglam.getPackageName(), R.layout.widget_egitim);
        // optString gives "" for a missing key, so an answer without "durum" falls through to the
        // last branch, just like no cache.
        String durum = veri == null ? "" : veri.optString("durum");

        // Düğmeye basınca açılacak yol; null ise uygulama yalnızca açılır.
        String yol = null;

        // Checked before every branch. With "v" 2 and support for 1, the update prompt is shown
        // whatever "durum" says. A missing "v" counts as 0 and passes.
        if (veri != null && veri.optInt("v", 0) > DESTEKLENEN_SURUM) {
            // Bilmediğimiz bir sürüm: ayrıştırmadan güncelleme iste.
            yalnizBaslik(gorunum, baglam.getString(R.string.widget_marka),
                    baglam.getString(R.string.widget_guncelle_baslik));
            gorunum.setTextViewText(R.id.widget_dugme,
                    baglam.getString(R.string.widget_ac));
        } else if ("hazir".equals(durum)) {
            int bekleyen = veri.optInt("bekleyen");
            int geciken = veri.optInt("geciken");

            // Sayaç bekleyen varken görünür. Geciken varsa uyarı dolguya döner.
            gorunum.setViewVisibility(R.id.widget_sayac, bekleyen > 0 ? View.VISIBLE : View.GONE);
            // Overdue wins in the text. With bekleyen 3 and geciken 1, the overdue string with 1
            // is shown on the urgent fill. With bekleyen 0 and geciken 2, the text is set but the
            // counter stays hidden.
            gorunum.setTextViewText(R.id.widget_sayac, geciken > 0
                    ? baglam.getString(R.string.widget_geciken, geciken)
                    : baglam.getString(R.string.widget_bekliyor, bekleyen));
            int dolgu = geciken > 0 ? R.drawable.widget_hap_acil : R.drawable.widget_hap;
            // The text colour follows the fill: the urgent fill gets its own colour, the normal
            // fill gets opaque white.
            int renk = geciken > 0 ? 0xFF3A1020 : 0xFFFFFFFF;
            // RemoteViews calls setBackgroundResource on the view by method name.
            gorunum.setInt(R.id.widget_sayac, "setBackgroundResource", dolgu);
            gorunum.setTextColor(R.id.widget_sayac, renk);

            JSONObject sira = veri.optJSONObject("siradaki");
            if (sira != null) {
                // Clamped to 0–100. So 130 becomes 100, -5 becomes 0, and a missing value is 0.
                int oran = Math.max(0, Math.min(100, sira.optInt("ilerleme")));
                gorunum.setTextViewText(R.id.widget_ust_etiket,
                        baglam.getString(R.string.widget_siradaki));
                gorunum.setTextViewText(R.id.widget_baslik, sira.optString("baslik"));
                gorunum.setViewVisibility(R.id.widget_ilerleme_alani, View.VISIBLE);
                gorunum.setViewVisibility(R.id.widget_ilerleme, View.VISIBLE);
                gorunum.setTextViewText(R.id.widget_yuzde, "%" + oran);
                // The maximum of 100 matches the clamp, so oran is directly the filled percentage;
                // false means a determinate bar.
                gorunum.setProgressBar(R.id.widget_ilerleme, 100, oran, false);

                JSONObject etiket = sira.optJSONObject("etiket");
                // The deadline chip appears only when the item carries an "etiket" object. Its
                // "acil" flag picks the same urgent fill and text colour as the counter.
                if (etiket != null) {
                    boolean acil = etiket.optBoolean("acil");
                    gorunum.setViewVisibility(R.id.widget_son_tarih, View.VISIBLE);
                    gorunum.setTextViewText(R.id.widget_son_tarih, etiket.optString("metin"));
                    gorunum.setInt(R.id.widget_son_tarih, "setBackgroundResource",
                        acil ? R.drawable.widget_hap_acil : R.drawable.widget_hap);
                    gorunum.setTextColor(R.id.widget_son_tarih, acil ? 0xFF3A1020 : 0xFFFFFFFF);
                } else {
                    gorunum.setViewVisibility(R.id.widget_son_tarih, View.GONE);
                }
                // Any progress above 0 labels the button "continue"; exactly 0 labels it "start".
                gorunum.setTextViewText(R.id.widget_dugme, baglam.getString(
                    oran > 0 ? R.string.widget_devam : R.string.widget_basla));
                // Falls back to null when "yol" is absent, and the button then only opens the app.
                yol = sira.optString("yol", null);
            } else {
                // Her şey bitik.
                yalnizBaslik(gorunum, baglam.getString(R.string.widget_tamam_ust),
                        baglam.getString(R.string.widget_tamam_baslik));
                int tamamlanan = veri.optInt("tamamlanan");
                // A count of 0 or a missing count leaves the progress area invisible, as
                // yalnizBaslik set it. A positive count reuses the percent text for the completed
                // count and hides the bar and the deadline chip.
                if (tamamlanan > 0) {
                    gorunum.setViewVisibility(R.id.widget_ilerleme_alani, View.VISIBLE);
                    gorunum.setViewVisibility(R.id.widget_ilerleme, View.GONE);
                    gorunum.setViewVisibility(R.id.widget_son_tarih, View.GONE);
                    gorunum.setTextViewText(R.id.widget_yuzde,
                        baglam.getString(R.string.widget_tamamlanan, tamamlanan));
                }
                gorunum.setTextViewText(R.id.widget_dugme,
                    baglam.getString(R.string.widget_ac));
                // Fixed paths here and in the admin branch start with "/", which
                // MainActivity.onNewIntent requires before loading them.
                yol = "/egitimler";
            }
        } else if ("yonetici".equals(durum)) {
            // The admin title is formatted with the "ad" field, which becomes "" when missing.
            yalnizBaslik(gorunum, baglam.getString(R.string.widget_yonetici_ust),
                    baglam.getString(R.string.widget_yonetici_baslik, veri.optString("ad")));
            gorunum.setTextViewText(R.id.widget_dugme, baglam.getString(R.string.widget_panel));
            yol = "/yonetim";
        } else if ("giris".equals(durum)) {
            yalnizBaslik(gorunum, baglam.getString(R.string.widget_giris_ust),
                    baglam.getString(R.string.widget_giris_baslik));
            // No path is set in the login state, so the button only opens the app.
            gorunum.setTextViewText(R.id.widget_dugme, baglam.getString(R.string.widget_giris));
        } else {
            // Veri yoksa ya da durum bilinmiyorsa: henüz hiç yanıt inmediyse de bu dal.
            yalnizBaslik(gorunum, baglam.getString(R.string.widget_marka),
                    baglam.getString(R.string.widget_bekleniyor_baslik));
            gorunum.setTextViewText(R.id.widget_dugme, baglam.getString(R.string.widget_ac));
        }

        // The options may lack a minimum height. The default of 110 is above ALCAK_DP, so such a
        // widget gets the full layout.
        int boy = yonetici.getAppWidgetOptions(widgetId)
                .getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
        // For example, 80 dp is compact, while 0 is treated as unknown and gets the full layout.
        if (boy > 0 && boy < ALCAK_DP) {
            gorunum.setViewVisibility(R.id.widget_ust_etiket, View.GONE);
            // INVISIBLE keeps the area's space in the layout, whereas GONE would collapse it.
            gorunum.setViewVisibility(R.id.widget_ilerleme_alani, View.INVISIBLE);
            gorunum.setInt(R.id.widget_baslik, "setMaxLines", 1);
        } else {
            // Düzen yeniden uygulanır: küçük boyda gizlenenler geri gelsin.
            gorunum.setViewVisibility(R.id.widget_ust_etiket, View.VISIBLE);
            gorunum.setInt(R.id.widget_baslik, "setMaxLines", 2);
        }

        // Zemine dokunmak uygulamayı açar; düğme varsa ilgili yola gider.
        gorunum.setOnClickPendingIntent(R.id.widget_kok, uygulamayiAc(baglam, null, 0));
        gorunum.setOnClickPendingIntent(R.id.widget_dugme, uygulamayiAc(baglam, yol, 1));
        // Replaces this instance's whole previous view with the one built here.
        yonetici.updateAppWidget(widgetId, gorunum);
    }

    private static void yalnizBaslik(RemoteViews gorunum, String ustEtiket, String baslik) {
        // Shared by every title-only state. It hides the counter and the progress area, and the
        // progress area keeps its space.
        gorunum.setViewVisibility(R.id.widget_sayac, View.GONE);
        gorunum.setTextViewText(R.id.widget_ust_etiket, ustEtiket);
        gorunum.setTextViewText(R.id.widget_baslik, baslik);
        gorunum.setViewVisibility(R.id.widget_ilerleme_alani, View.INVISIBLE);
    }

    /** Uygulamayı açan PendingIntent; yol verilmişse ek olarak taşınır. */
    private static PendingIntent uygulamayiAc(Context baglam, String yol, int kimlik) {
        Intent niyet = new Intent(baglam, MainActivity.class);
        niyet.setAction(Intent.ACTION_MAIN);
        niyet.addCategory(Intent.CATEGORY_LAUNCHER);
        // Needed because the PendingIntent is started from the launcher, outside any activity of
        // this app.
        niyet.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // MainActivity.onNewIntent reads and removes this extra.
        if (yol != null) niyet.putExtra(YOL_EKI, yol);
        // Zemin ve düğme için ayrı requestCode: aynı olsaydı FLAG_UPDATE_CURRENT
        // birinin yolunu öbürüne yazardı.
        return PendingIntent.getActivity(baglam, kimlik, niyet,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
