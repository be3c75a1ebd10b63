package com.example.unitvplusnative;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f11001e;
        public static int default_panel_url = 0x7f11001f;
        public static int default_api_url = 0x7f110020;
        public static int default_weather_url = 0x7f110021;
        public static int default_speed_test_url = 0x7f110022;
        public static int default_ssdp_address = 0x7f110023;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
        private mipmap() {}
    }

    public static final class drawable {
        public static int splash_background = 0x7f08028b;
        public static int splash_logo = 0x7f08028c;
        public static int logo = 0x7f0801ea;
        public static int karaoke_capa = 0x7f0801dd;
        public static int landing_animes_mais = 0x7f0801de;
        public static int landing_animes_todos = 0x7f0801df;
        public static int landing_filmes_favoritos = 0x7f0801e0;
        public static int landing_filmes_genero = 0x7f0801e1;
        public static int landing_filmes_lancamentos = 0x7f0801e2;
        public static int landing_kids_mais = 0x7f0801e3;
        public static int landing_kids_todos = 0x7f0801e4;
        public static int landing_series_apple = 0x7f0801e5;
        public static int landing_series_globo = 0x7f0801e6;
        public static int landing_series_netflix = 0x7f0801e7;
        public static int landing_todos2x = 0x7f0801e8;
        public static int login_logo = 0x7f0801e9;
        public static int bg_karaoke = 0x7f08006b;
        public static int bg_tempo = 0x7f08006c;
        public static int banner_karaoke = 0x7f080068;
        public static int banner_radio = 0x7f080069;
        public static int banner_tempo = 0x7f08006a;
        public static int banner_adulto = 0x7f080067;
        public static int ic_launcher_background = 0x7f080142;
        public static int ic_launcher_foreground = 0x7f080143;
        public static int ic_notifications_color = 0x7f0801cd;
        public static int ic_dns_color = 0x7f080120;
        public static int ic_wifi_color = 0x7f0801db;
        public static int ic_wifi_off_color = 0x7f0801dc;
        public static int ic_refresh_color = 0x7f0801ce;
        public static int ic_account_color = 0x7f080113;
        public static int ic_history_color = 0x7f080141;
        public static int ic_calendar_color = 0x7f080116;
        public static int ic_today_color = 0x7f0801d0;
        public static int ic_trophy_color = 0x7f0801d1;
        public static int ic_search_color = 0x7f0801cf;
        public static int ic_play_modal_mask = 0x7f0801eb;
        private drawable() {}
    }

    public static final class color {
        public static int splash_bg = 0x7f06008a;
        private color() {}
    }

    public static final class style {
        public static int Theme_UniTVPlusNative = 0x7f12014a;
        public static int Theme_UniTVPlusNative_Splash = 0x7f12014b;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        public static int provider_paths = 0x7f140002;
        private xml() {}
    }

    public static final class raw {
        public static int discovery = 0x7f100001;
        public static int paramount = 0x7f100003;
        public static int disney = 0x7f100002;
        public static int apple = 0x7f100000;
        private raw() {}
    }
}
