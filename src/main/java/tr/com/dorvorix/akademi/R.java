package tr.com.dorvorix.akademi;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 2131034155;
        public static int colorPrimary = 2131034156;
        public static int colorPrimaryDark = 2131034157;
        public static int ic_launcher_background = 2131034179;
        public static int marka = 2131034180;
        private color() {}
    }

    public static final class dimen {
        public static int widget_kose = 2131099775;
        private dimen() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int ic_stat_bildirim = 2131165303;
        public static int ic_widget_oynat = 2131165304;
        public static int splash = 2131165319;
        public static int widget_dugme = 2131165323;
        public static int widget_hap = 2131165324;
        public static int widget_hap_acil = 2131165325;
        public static int widget_ilerleme = 2131165326;
        public static int widget_zemin = 2131165327;
        private drawable() {}
    }

    public static final class id {
        public static int widget_baslik = 2131230923;
        public static int widget_dugme = 2131230924;
        public static int widget_ilerleme = 2131230925;
        public static int widget_ilerleme_alani = 2131230926;
        public static int widget_kok = 2131230927;
        public static int widget_sayac = 2131230928;
        public static int widget_son_tarih = 2131230929;
        public static int widget_ust_etiket = 2131230930;
        public static int widget_yuzde = 2131230931;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int widget_egitim = 2131427373;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
        private mipmap() {}
    }

    public static final class raw {
        public static int umit_bildirim = 2131558401;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623990;
        public static int gcm_defaultSenderId = 2131623992;
        public static int google_api_key = 2131623993;
        public static int google_app_id = 2131623994;
        public static int google_crash_reporting_api_key = 2131623995;
        public static int google_storage_bucket = 2131623996;
        public static int package_name = 2131623998;
        public static int project_id = 2131623999;
        public static int title_activity_main = 2131624002;
        public static int widget_ac = 2131624003;
        public static int widget_aciklama = 2131624004;
        public static int widget_ad = 2131624005;
        public static int widget_basla = 2131624006;
        public static int widget_bekleniyor_baslik = 2131624007;
        public static int widget_bekliyor = 2131624008;
        public static int widget_devam = 2131624009;
        public static int widget_geciken = 2131624010;
        public static int widget_giris = 2131624011;
        public static int widget_giris_baslik = 2131624012;
        public static int widget_giris_ust = 2131624013;
        public static int widget_guncelle_baslik = 2131624014;
        public static int widget_marka = 2131624015;
        public static int widget_panel = 2131624016;
        public static int widget_siradaki = 2131624017;
        public static int widget_tamam_baslik = 2131624018;
        public static int widget_tamam_ust = 2131624019;
        public static int widget_tamamlanan = 2131624020;
        public static int widget_yonetici_baslik = 2131624021;
        public static int widget_yonetici_ust = 2131624022;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
        private style() {}
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int egitim_widget_bilgisi = 2131820545;
        public static int file_paths = 2131820546;
        private xml() {}
    }
}
