/*
 * Adds app-level behaviour around the Capacitor bridge's WebView. onCreate registers a receiver
 * for finished downloads, lets swipes reveal hidden system bars and creates the notification
 * channel. It also routes the back key through WebView history and passes WebView downloads to
 * DownloadManager. A download recognised as an APK stores its ID, and the receiver launches the
 * installer only for that ID. onNewIntent loads a relative path sent by EgitimWidget, and onPause
 * persists cookies and asks the widget to redraw.
 */
package tr.com.dorvorix.akademi;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

/**
 * BridgeActivity ayağa kalkarken WebView ve asset sunucusunu kurar; bu sınıfta
 * sadece bizim eklediklerimiz var: sistem çubukları, bildirim kanalı, dosya indirme,
 * geri tuşu, widget yolu ve indirilen APK'nın kurulumu.
 */
public class MainActivity extends BridgeActivity {

    static final String KANAL = "umit_akademi";
    // Eski bildirim kanalı; kurulumda silinir.
    static final String ESKI_KANAL = "egitim";
    /**
     * Used both to recognise APK downloads and to type the installer intent.
     */
    static final String APK_TURU = "application/vnd.android.package-archive";

    /** İndirilmekte olan güncelleme APK'sının indirme kimliği; yoksa -1. */
    private long guncellemeIndirmesi = -1;

    /** Güncelleme indirmesi bitince kurulumu başlatır. */
    private final BroadcastReceiver indirmeBitti = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // -1 is the default when the extra is absent. Any other ID belongs to a download other
            // than the tracked update and is ignored.
            if (id == -1 || id != guncellemeIndirmesi) return; // başka bir indirme
            // Cleared first, so a second completion broadcast for the same ID does nothing.
            guncellemeIndirmesi = -1;

            DownloadManager indirici = (DownloadManager)
                getSystemService(Context.DOWNLOAD_SERVICE);
            // Null when the download did not finish successfully.
            Uri dosya = indirici.getUriForDownloadedFile(id);
            if (dosya == null) {
                Toast.makeText(MainActivity.this, "Güncelleme indirilemedi",
                        Toast.LENGTH_LONG).show();
                return;
            }

            Intent kurulum = new Intent(Intent.ACTION_VIEW);
            kurulum.setDataAndType(dosya, APK_TURU);
            // The read grant lets the installer open the content URI that DownloadManager owns.
            kurulum.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // The catch covers cases such as no activity being able to handle the install
                // intent.
                startActivity(kurulum);
            } catch (Exception e) {
                // Kurulum açılamazsa dosyanın nerede olduğunu söyle.
                Toast.makeText(MainActivity.this,
                        "Kurulum için İndirilenler'den dosyayı açın", Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle kayitli) {
        super.onCreate(kayitli);
        // The bridge's WebView exists only after super.onCreate, so this must follow it.
        WebView gorunum = getBridge().getWebView();

        // İndirme tamamlanma yayınını dinle.
        ContextCompat.registerReceiver(this, indirmeBitti,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                ContextCompat.RECEIVER_EXPORTED);

        // Gizlenen sistem çubukları kaydırınca geçici olarak görünsün.
        WindowInsetsControllerCompat denetleyici =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        denetleyici.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

        bildirimKanaliniKur();

        // Geri tuşu önce WebView geçmişinde geri gider; geçmiş yoksa etkinliği kapatır.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back first walks WebView history and finishes the activity only when there is
                // none.
                if (gorunum.canGoBack()) {
                    gorunum.goBack();
                } else {
                    finish();
                }
            }
        });

        // İndirmeleri sistem indiricisine ver.
        gorunum.setDownloadListener((adres, ajan, disposition, mime, uzunluk) -> {
            try {
                // The name is derived from the URL, the Content-Disposition header and the MIME
                // type.
                String ad = URLUtil.guessFileName(adres, disposition, mime);
                DownloadManager.Request istek =
                        new DownloadManager.Request(Uri.parse(adres));
                istek.setMimeType(mime);
                // Oturum çerezi olmadan dosya gelmez; sistem indiricisi WebView
                // çerezlerini görmüyor.
                istek.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(adres));
                // The WebView's own user agent is forwarded, so the server sees the same client as
                // for the page.
                istek.addRequestHeader("User-Agent", ajan);
                istek.setTitle(ad);
                istek.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Dosya İndirilenler klasörüne kaydedilir.
                istek.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, ad);

                DownloadManager indirici =
                        (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                // enqueue returns the ID that later arrives in the completion broadcast as
                // EXTRA_DOWNLOAD_ID.
                long id = indirici.enqueue(istek);

                // Either the MIME type or an ".apk" name is enough. Only the latest APK ID is
                // kept, so an earlier pending APK no longer triggers the installer.
                boolean apk = APK_TURU.equals(mime) || ad.endsWith(".apk");
                if (apk) guncellemeIndirmesi = id;
                Toast.makeText(this,
                    apk ? "Güncelleme indiriliyor…" : "İndiriliyor: " + ad,
                    Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // Any failure while building or enqueueing the request ends here, for example an
                // address that DownloadManager rejects.
                Toast.makeText(this, "Dosya indirilemedi", Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Ana ekran widget'ının dokunuşu: gelen yolu WebView'da açar. */
    @Override
    protected void onNewIntent(Intent niyet) {
        super.onNewIntent(niyet);
        if (niyet == null || getBridge() == null) return;
        String yol = niyet.getStringExtra(EgitimWidget.YOL_EKI);
        if (yol == null) return;
        // Removing the extra keeps the same path from being loaded again if this intent is
        // processed later.
        niyet.removeExtra(EgitimWidget.YOL_EKI); // tekrar işlenmesin

        // Yalnız aynı sunucudaki göreli yollar kabul edilir.
        if (!yol.startsWith("/") || yol.startsWith("//") || yol.contains("\\")) return;
        String taban = getBridge().getServerUrl();
        if (taban == null) return;
        // Trailing slashes are trimmed as in EgitimWidget.getir, so a base ending in "/" plus
        // "/egitimler" gives a single slash.
        getBridge().getWebView().loadUrl(taban.replaceAll("/+$", "") + yol);
    }

    @Override
    public void onPause() {
        // Çerezleri diske yaz; widget isteği de bunlarla yapılıyor.
        super.onPause();
        // flush writes cookies to persistent storage, so the widget's request, which reads them
        // through CookieManager, can still find them after this process ends.
        CookieManager.getInstance().flush();

        // Widget'ı yeniden çizdir.
        EgitimWidget.yenile(this);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(indirmeBitti);
        super.onDestroy();
    }

    /** Eğitim bildirimleri kanalını kurar ve eski kanalı siler. */
    private void bildirimKanaliniKur() {
        // Notification channels exist only from API 26; earlier versions skip channel setup
        // entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager yonetici = getSystemService(NotificationManager.class);
        if (yonetici == null) return;

        // An android.resource URI that names the raw sound by package and resource ID.
        Uri ses = Uri.parse("android.resource://" + getPackageName() + "/"
            + R.raw.umit_bildirim);
        AudioAttributes oznitelik = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();

        // Creating a channel whose ID already exists only updates its name and description. Sound,
        // vibration and importance take effect only when the channel is first created.
        NotificationChannel kanal = new NotificationChannel(KANAL, "Eğitim bildirimleri",
            NotificationManager.IMPORTANCE_HIGH);
        kanal.setDescription("Atanan eğitimler, son tarih hatırlatmaları ve duyurular");
        kanal.setSound(ses, oznitelik);
        kanal.enableVibration(true);
        // Durations in milliseconds, alternating off and on and starting with off: no delay, 60
        // on, 90 off, 120 on.
        kanal.setVibrationPattern(new long[]{0, 60, 90, 120});
        kanal.enableLights(true);
        kanal.setLightColor(Color.parseColor("#AA024F"));
        yonetici.createNotificationChannel(kanal);

        // Runs on every start after the new channel is in place, so the old ID is gone whichever
        // version installed it.
        yonetici.deleteNotificationChannel(ESKI_KANAL);
    }
}
