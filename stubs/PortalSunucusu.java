/*
 * YER TUTUCU: eğitim portalının web sunucusu bu projede yok. Bu küçük program onun
 * yerine yalnız EgitimWidget'ın okuduğu GET /api/uygulama/widget yanıtını verir; yanıtı
 * oturum çerezinden ve portal.txt'deki kullanıcı ve eğitim kayıtlarından hesaplar.
 *
 * Çalıştırma: java stubs/PortalSunucusu.java [port] [veri dosyası]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PortalSunucusu {

    /** Portalın oturum çerezinin adı. */
    static final String CEREZ = "oturum";

    record Kullanici(String kimlik, String rol, String ad) {}
    record Egitim(String kimlik, int ilerleme, LocalDate sonTarih, String baslik) {}

    static final Map<String, Kullanici> oturumlar = new HashMap<>();
    static final Map<String, List<Egitim>> atananlar = new HashMap<>();

    public static void main(String[] argumanlar) throws Exception {
        int port = argumanlar.length > 0 ? Integer.parseInt(argumanlar[0]) : 8080;
        Path veri = Path.of(argumanlar.length > 1 ? argumanlar[1] : "stubs/portal.txt");
        for (String satir : Files.readAllLines(veri, StandardCharsets.UTF_8)) {
            if (satir.isBlank() || satir.startsWith("#")) continue;
            String[] p = satir.split("\\|");
            if (p[0].equals("oturum")) {
                oturumlar.put(p[1], new Kullanici(p[2], p[3], p[4]));
            } else {
                atananlar.computeIfAbsent(p[1], k -> new ArrayList<>()).add(new Egitim(
                    p[2], Integer.parseInt(p[3]), LocalDate.parse(p[4]), p[5]));
            }
        }

        HttpServer sunucu = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        sunucu.createContext("/api/uygulama/widget", PortalSunucusu::widget);
        sunucu.start();
        System.out.println("Portal yer tutucusu: http://localhost:" + port);
    }

    static void widget(HttpExchange istek) throws java.io.IOException {
        Kullanici k = oturumlar.get(oturum(istek.getRequestHeaders().getFirst("Cookie")));
        String yanit;
        if (k == null) {
            yanit = "{\"v\":1,\"durum\":\"giris\"}";
        } else if (k.rol().equals("yonetici")) {
            yanit = "{\"v\":1,\"durum\":\"yonetici\",\"ad\":" + metin(k.ad()) + "}";
        } else {
            yanit = ogrenci(atananlar.getOrDefault(k.kimlik(), List.of()), LocalDate.now());
        }
        byte[] govde = yanit.getBytes(StandardCharsets.UTF_8);
        istek.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        istek.sendResponseHeaders(200, govde.length);
        istek.getResponseBody().write(govde);
        istek.close();
    }

    /** Cookie başlığından oturum çerezinin değeri; yoksa null. */
    static String oturum(String cerezler) {
        if (cerezler == null) return null;
        for (String c : cerezler.split(";")) {
            String[] ad = c.trim().split("=", 2);
            if (ad.length == 2 && ad[0].equals(CEREZ)) return ad[1];
        }
        return null;
    }

    /** Öğrencinin durumu: sayaçlar ve son tarihi en yakın bitmemiş eğitim. */
    static String ogrenci(List<Egitim> egitimler, LocalDate bugun) {
        int bekleyen = 0, geciken = 0, tamamlanan = 0;
        Egitim siradaki = null;
        for (Egitim e : egitimler) {
            if (e.ilerleme() >= 100) { tamamlanan++; continue; }
            bekleyen++;
            if (e.sonTarih().isBefore(bugun)) geciken++;
            if (siradaki == null || e.sonTarih().isBefore(siradaki.sonTarih())) siradaki = e;
        }
        String yanit = "{\"v\":1,\"durum\":\"hazir\",\"bekleyen\":" + bekleyen
            + ",\"geciken\":" + geciken + ",\"tamamlanan\":" + tamamlanan;
        if (siradaki != null) {
            long gun = ChronoUnit.DAYS.between(bugun, siradaki.sonTarih());
            String etiket = gun < 0 ? -gun + " gün gecikti"
                : gun == 0 ? "Bugün son gün" : gun + " gün kaldı";
            yanit += ",\"siradaki\":{\"baslik\":" + metin(siradaki.baslik())
                + ",\"ilerleme\":" + siradaki.ilerleme()
                + ",\"yol\":\"/egitimler/" + siradaki.kimlik() + "\""
                + ",\"etiket\":{\"metin\":" + metin(etiket) + ",\"acil\":" + (gun <= 3) + "}}";
        }
        return yanit + "}";
    }

    static String metin(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
