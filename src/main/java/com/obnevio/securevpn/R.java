package com.obnevio.securevpn;

public final class R {
    private R() {}

    public static final class color {
        public static int background = 2130771968;
        public static int brand = 2130771969;
        public static int muted_text = 2130771970;
        public static int primary_text = 2130771971;

        private color() {}
    }

    public static final class drawable {
        public static int bg_button = 2130837504;
        public static int bg_card = 2130837505;
        public static int bg_city_group_header = 2130837506;
        public static int bg_city_group_header_expanded = 2130837507;
        public static int bg_power = 2130837508;
        public static int bg_power_off = 2130837509;
        public static int bg_server = 2130837510;
        public static int bg_server_selected = 2130837511;
        public static int ic_launcher = 2130837512;
        public static int ic_power = 2130837513;
        public static int ic_shield = 2130837514;

        private drawable() {}
    }

    public static final class id {
        public static int categoryEmptyText = 2130903040;
        public static int checkIpButton = 2130903041;
        public static int cityGroupArrowText = 2130903042;
        public static int cityGroupHeader = 2130903043;
        public static int cityGroupTitleText = 2130903044;
        public static int currentIpText = 2130903045;
        public static int downloadText = 2130903046;
        public static int durationText = 2130903047;
        public static int header = 2130903048;
        public static int ipChangeText = 2130903049;
        public static int ipListSection = 2130903050;
        public static int metrics = 2130903051;
        public static int powerButton = 2130903052;
        public static int profileDetailText = 2130903053;
        public static int profileEndpointText = 2130903054;
        public static int profileList = 2130903055;
        public static int profileMetaText = 2130903056;
        public static int profileNameText = 2130903057;
        public static int profileRow = 2130903058;
        public static int profileScroll = 2130903059;
        public static int refreshProfilesButton = 2130903060;
        public static int rootContent = 2130903061;
        public static int serverText = 2130903062;
        public static int shieldIcon = 2130903063;
        public static int statusCard = 2130903064;
        public static int statusText = 2130903065;
        public static int uploadText = 2130903066;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2130968576;
        public static int item_city_group_header = 2130968577;
        public static int item_wireguard_profile = 2130968578;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131034112;
        public static int available_vpn_ips = 2131034113;
        public static int check_ip = 2131034114;
        public static int connect_disconnect_vpn = 2131034115;
        public static int current_ip_empty = 2131034116;
        public static int duration_zero = 2131034117;
        public static int empty_vpn_server_list = 2131034118;
        public static int ip_change_empty = 2131034119;
        public static int metric_down = 2131034120;
        public static int metric_time = 2131034121;
        public static int metric_up = 2131034122;
        public static int no_profile = 2131034123;
        public static int no_servers_for_city = 2131034124;
        public static int protocol_badge = 2131034125;
        public static int refresh_servers = 2131034126;
        public static int status_disconnected = 2131034127;
        public static int traffic_zero = 2131034128;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131099648;

        private style() {}
    }
}
