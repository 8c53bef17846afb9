package ru.taltenor.eksisandroidlab;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static final int device_types = 0x7f030000;
        public static final int statistic_types = 0x7f030001;
        public static final int threshold_activities = 0x7f030002;
        public static final int threshold_types = 0x7f030003;
    }

    public static final class color {
        private color() {}

        public static final int colorAccent = 0x7f06002d;
        public static final int colorPrimary = 0x7f06002e;
        public static final int colorPrimaryDark = 0x7f06002f;
    }

    public static final class dimen {
        private dimen() {}

        public static final int activity_horizontal_margin = 0x7f070051;
        public static final int activity_vertical_margin = 0x7f070052;
        public static final int fab_margin = 0x7f070092;
    }

    public static final class drawable {
        private drawable() {}

        public static final int bluetooth = 0x7f080079;
        public static final int chart_line = 0x7f080082;
        public static final int content_save = 0x7f080083;
        public static final int download = 0x7f080089;
        public static final int email = 0x7f08008a;
        public static final int help_circle = 0x7f08008b;
        public static final int logo_100x40 = 0x7f080098;
        public static final int logo_214x86 = 0x7f080099;
        public static final int palette = 0x7f0800e1;
        public static final int plus_circle_outline = 0x7f0800e2;
        public static final int print = 0x7f0800e3;
        public static final int rename = 0x7f0800e4;
        public static final int settings = 0x7f0800e5;
        public static final int table_large = 0x7f0800e6;
        public static final int usb = 0x7f0800ea;
    }

    public static final class id {
        private id() {}

        public static final int action_about = 0x7f090034;
        public static final int action_add_bluetooth_device = 0x7f090035;
        public static final int action_add_usb_device = 0x7f090036;
        public static final int action_email = 0x7f090041;
        public static final int action_email_add_to_send_list = 0x7f090042;
        public static final int action_email_send_now = 0x7f090043;
        public static final int action_print = 0x7f09004a;
        public static final int action_randomize_colors = 0x7f09004b;
        public static final int action_rescan = 0x7f09004c;
        public static final int action_save = 0x7f09004d;
        public static final int action_settings = 0x7f09004e;
        public static final int bottomLinearLayout = 0x7f09006a;
        public static final int btCancel = 0x7f09006f;
        public static final int btDownloadStatistic = 0x7f090070;
        public static final int btFind = 0x7f090071;
        public static final int btOK = 0x7f090072;
        public static final int btRead = 0x7f090073;
        public static final int btReadInformation = 0x7f090074;
        public static final int btReadStatisticParameters = 0x7f090075;
        public static final int btWrite = 0x7f090076;
        public static final int btWriteStatisticParameters = 0x7f090077;
        public static final int chart = 0x7f090086;
        public static final int delete_device = 0x7f0900a6;
        public static final int elvStructure = 0x7f0900c6;
        public static final int etActivity = 0x7f0900cd;
        public static final int etDatetime = 0x7f0900ce;
        public static final int etEndDate = 0x7f0900cf;
        public static final int etEndTime = 0x7f0900d0;
        public static final int etMAC = 0x7f0900d1;
        public static final int etName = 0x7f0900d2;
        public static final int etPeriod = 0x7f0900d3;
        public static final int etSerial = 0x7f0900d4;
        public static final int etStartDate = 0x7f0900d5;
        public static final int etStartTime = 0x7f0900d6;
        public static final int etStatisticType = 0x7f0900d7;
        public static final int etType = 0x7f0900d8;
        public static final int etValue = 0x7f0900d9;
        public static final int etWriteInSleepMode = 0x7f0900da;
        public static final int graphic = 0x7f0900f4;
        public static final int ibRenameDevice = 0x7f0900fe;
        public static final int ivImage = 0x7f09010d;
        public static final int ivLogo = 0x7f09010e;
        public static final int linearLayout = 0x7f090119;
        public static final int llControl = 0x7f09011c;
        public static final int llLinearLayout = 0x7f09011d;
        public static final int llMemory = 0x7f09011e;
        public static final int llMemoryCaptions = 0x7f09011f;
        public static final int lvDevices = 0x7f090120;
        public static final int lvFoundDevices = 0x7f090121;
        public static final int lvInformation = 0x7f090122;
        public static final int lvStatisticParameters = 0x7f090123;
        public static final int pbRecords = 0x7f090190;
        public static final int pbScanInProcess = 0x7f090191;
        public static final int pbTable = 0x7f090192;
        public static final int relativeLayout = 0x7f09019e;
        public static final int rename = 0x7f09019f;
        public static final int scrollView = 0x7f0901b0;
        public static final int statistic = 0x7f0901e0;
        public static final int summary = 0x7f0901e6;
        public static final int tabMain = 0x7f0901e8;
        public static final int tabStatistic = 0x7f0901ea;
        public static final int tabStructure = 0x7f0901eb;
        public static final int table = 0x7f0901ec;
        public static final int thresholds = 0x7f09020a;
        public static final int tvActive = 0x7f09021b;
        public static final int tvBottom = 0x7f09021c;
        public static final int tvCenter = 0x7f09021d;
        public static final int tvCorner = 0x7f09021e;
        public static final int tvDatetime = 0x7f09021f;
        public static final int tvDescription = 0x7f090220;
        public static final int tvDevicesListViewEmpty = 0x7f090221;
        public static final int tvHref = 0x7f090222;
        public static final int tvInfo = 0x7f090223;
        public static final int tvInformationEmpty = 0x7f090224;
        public static final int tvMAC = 0x7f090225;
        public static final int tvName = 0x7f090226;
        public static final int tvPeriod = 0x7f090227;
        public static final int tvRecords = 0x7f090228;
        public static final int tvRecordsPercent = 0x7f090229;
        public static final int tvStatisticParametersEmpty = 0x7f09022a;
        public static final int tvStatisticType = 0x7f09022b;
        public static final int tvStructureEmpty = 0x7f09022c;
        public static final int tvStructureHint = 0x7f09022d;
        public static final int tvTel = 0x7f09022e;
        public static final int tvText = 0x7f09022f;
        public static final int tvType = 0x7f090230;
        public static final int tvValue = 0x7f090231;
        public static final int tvWriteInSleepMode = 0x7f090232;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_about = 0x7f0c001c;
        public static final int activity_device = 0x7f0c001d;
        public static final int activity_device_settings = 0x7f0c001e;
        public static final int activity_devices = 0x7f0c001f;
        public static final int activity_devices_scan = 0x7f0c0020;
        public static final int activity_graphic = 0x7f0c0021;
        public static final int activity_statistic = 0x7f0c0022;
        public static final int activity_summary = 0x7f0c0023;
        public static final int activity_table = 0x7f0c0024;
        public static final int activity_threshold_settings = 0x7f0c0025;
        public static final int griditem_cell = 0x7f0c0036;
        public static final int listitem_channel = 0x7f0c0037;
        public static final int listitem_device = 0x7f0c0038;
        public static final int listitem_option = 0x7f0c0039;
        public static final int listitem_parameter = 0x7f0c003a;
        public static final int tab_main = 0x7f0c0081;
        public static final int tab_statistic = 0x7f0c0082;
        public static final int tab_structure = 0x7f0c0083;
    }

    public static final class menu {
        private menu() {}

        public static final int menu_devices = 0x7f0e0000;
        public static final int menu_devices_scan = 0x7f0e0001;
        public static final int menu_email = 0x7f0e0002;
        public static final int menu_graphic = 0x7f0e0003;
        public static final int menu_summary = 0x7f0e0004;
        public static final int menu_table = 0x7f0e0005;
        public static final int popupmenu_channel_long = 0x7f0e0006;
        public static final int popupmenu_device_long = 0x7f0e0007;
        public static final int popupmenu_parameter_short = 0x7f0e0008;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 0x7f0f0000;
    }

    public static final class string {
        private string() {}

        public static final int about = 0x7f11001b;
        public static final int action_email = 0x7f11001c;
        public static final int action_email_add_to_send_list = 0x7f11001d;
        public static final int action_email_send_now = 0x7f11001e;
        public static final int action_lines = 0x7f11001f;
        public static final int action_print = 0x7f110020;
        public static final int action_randomize_colors = 0x7f110021;
        public static final int action_save = 0x7f110022;
        public static final int active = 0x7f110023;
        public static final int add_bluetooth_device = 0x7f110024;
        public static final int add_new_device_prompt = 0x7f110025;
        public static final int add_usb_device = 0x7f110026;
        public static final int air_consumption = 0x7f110027;
        public static final int air_consumption_symbol = 0x7f110028;
        public static final int air_consumption_unit = 0x7f110029;
        public static final int air_flow = 0x7f11002a;
        public static final int air_flow_fail = 0x7f11002b;
        public static final int air_flow_symbol = 0x7f11002c;
        public static final int air_flow_unit = 0x7f11002d;
        public static final int ammonia_name = 0x7f11002e;
        public static final int ammonia_symbol = 0x7f11002f;
        public static final int app_name = 0x7f110031;
        public static final int avg = 0x7f110033;
        public static final int battery_level = 0x7f110034;
        public static final int bluetooth = 0x7f110035;
        public static final int bluetooth_devices_list = 0x7f110036;
        public static final int bluetooth_enabled = 0x7f110037;
        public static final int bluetooth_enabled_hint = 0x7f110038;
        public static final int bluetooth_is_disabled = 0x7f110039;
        public static final int carbon_dioxide_name = 0x7f110040;
        public static final int carbon_dioxide_symbol = 0x7f110041;
        public static final int carbon_monoxide_name = 0x7f110042;
        public static final int carbon_monoxide_symbol = 0x7f110043;
        public static final int celsius_unit = 0x7f110044;
        public static final int channel = 0x7f110045;
        public static final int confirmation = 0x7f11004a;
        public static final int confirmation_delete_device = 0x7f11004b;
        public static final int confirmation_statistic_reset = 0x7f11004c;
        public static final int connecting = 0x7f11004d;
        public static final int connecting_to_device = 0x7f11004e;
        public static final int connection_error = 0x7f11004f;
        public static final int cyclic = 0x7f110050;
        public static final int datetime_fail = 0x7f110051;
        public static final int datetime_sync_hint = 0x7f110052;
        public static final int delete_device = 0x7f110053;
        public static final int device = 0x7f110054;
        public static final int device_connection_error = 0x7f110055;
        public static final int device_cut_type = 0x7f110056;
        public static final int device_datetime = 0x7f110057;
        public static final int device_mac = 0x7f110058;
        public static final int device_memory_usage = 0x7f110059;
        public static final int device_name = 0x7f11005a;
        public static final int device_paired_hint = 0x7f11005b;
        public static final int device_period = 0x7f11005c;
        public static final int device_period_hint = 0x7f11005d;
        public static final int device_serial = 0x7f11005e;
        public static final int device_statistic_type = 0x7f11005f;
        public static final int device_structure_hint = 0x7f110060;
        public static final int device_type = 0x7f110061;
        public static final int device_write_in_sleep_mode = 0x7f110062;
        public static final int device_write_statistic = 0x7f110063;
        public static final int download_statistic = 0x7f110064;
        public static final int downloading_statistic = 0x7f110065;
        public static final int enter_name = 0x7f110066;
        public static final int enter_pin_hint = 0x7f110067;
        public static final int error = 0x7f110068;
        public static final int error_downloading_statistic = 0x7f11006a;
        public static final int error_parsing_statistic = 0x7f11006c;
        public static final int error_reading_measures = 0x7f11006d;
        public static final int errors_count = 0x7f11006e;
        public static final int expand_device = 0x7f11006f;
        public static final int export_settings = 0x7f110070;
        public static final int failed_to_read_serial_usb = 0x7f110074;
        public static final int find_devices = 0x7f110075;
        public static final int graphic = 0x7f110076;
        public static final int graphic_not_saved = 0x7f110077;
        public static final int graphic_saved = 0x7f110078;
        public static final int graphic_settings = 0x7f110079;
        public static final int height = 0x7f11007a;
        public static final int high = 0x7f11007c;
        public static final int high_letter = 0x7f11007d;
        public static final int href = 0x7f11007e;
        public static final int humidity_fail = 0x7f11007f;
        public static final int humidity_name = 0x7f110080;
        public static final int humidity_symbol = 0x7f110081;
        public static final int hydrogen_sulphide_name = 0x7f110082;
        public static final int hydrogen_sulphide_symbol = 0x7f110083;
        public static final int inactive = 0x7f110085;
        public static final int inappropriate_serial = 0x7f110086;
        public static final int info_1 = 0x7f110087;
        public static final int info_2 = 0x7f110088;
        public static final int ivtm7m2dv = 0x7f11008a;
        public static final int ivtm7m2v = 0x7f11008b;
        public static final int ivtm7m7 = 0x7f11008c;
        public static final int ivtm7m71 = 0x7f11008d;
        public static final int ivtm7m7d = 0x7f11008e;
        public static final int ivtm7m7d1 = 0x7f11008f;
        public static final int ivtm7m7dmUSB = 0x7f110090;
        public static final int ivtm7m7mUSB = 0x7f110091;
        public static final int ivtm7mtracker = 0x7f110092;
        public static final int ivtm7r02 = 0x7f110093;
        public static final int ivtm7r02d = 0x7f110094;
        public static final int ivtm7r03 = 0x7f110095;
        public static final int ivtm7r03d = 0x7f110096;
        public static final int linear = 0x7f110097;
        public static final int low = 0x7f110098;
        public static final int low_letter = 0x7f110099;
        public static final int mag6pd = 0x7f1100aa;
        public static final int max = 0x7f1100c1;
        public static final int measures = 0x7f1100c2;
        public static final int measures_count = 0x7f1100c3;
        public static final int methane_name = 0x7f1100c4;
        public static final int methane_symbol = 0x7f1100c5;
        public static final int mgm3_unit = 0x7f1100c6;
        public static final int min = 0x7f1100c7;
        public static final int mmhg_unit = 0x7f1100c8;
        public static final int new_device = 0x7f110107;
        public static final int nitrogen_dioxide_name = 0x7f110108;
        public static final int nitrogen_dioxide_symbol = 0x7f110109;
        public static final int no = 0x7f11010a;
        public static final int no_data_for_chosen_period = 0x7f11010b;
        public static final int no_devices_found = 0x7f11010c;
        public static final int no_devices_hint = 0x7f11010d;
        public static final int no_usb_devices_found = 0x7f11010e;
        public static final int not_paired_hint = 0x7f11010f;
        public static final int oxygen_name = 0x7f110110;
        public static final int oxygen_symbol = 0x7f110111;
        public static final int pair_error = 0x7f110112;
        public static final int pairing = 0x7f110113;
        public static final int parameter = 0x7f110114;
        public static final int percent_unit = 0x7f11011a;
        public static final int permissions_granted_retry = 0x7f11011b;
        public static final int power_critical = 0x7f11011c;
        public static final int pressure_fail = 0x7f11011d;
        public static final int pressure_name = 0x7f11011e;
        public static final int pressure_symbol = 0x7f11011f;
        public static final int print_settings = 0x7f110120;
        public static final int printer_interface = 0x7f110121;
        public static final int printing_error = 0x7f110122;
        public static final int ram_fail = 0x7f110123;
        public static final int read = 0x7f110124;
        public static final int read_information_hint = 0x7f110125;
        public static final int read_measures = 0x7f110126;
        public static final int read_statistic_parameters_hint = 0x7f110127;
        public static final int reading_device_information = 0x7f110128;
        public static final int reading_measures = 0x7f110129;
        public static final int reading_statistic_settings = 0x7f11012a;
        public static final int refresh = 0x7f11012b;
        public static final int rename_channel = 0x7f11012c;
        public static final int rename_channel_hint = 0x7f11012d;
        public static final int rename_device = 0x7f11012e;
        public static final int rename_device_hint = 0x7f11012f;
        public static final int request_bluetooth_and_rescan = 0x7f110130;
        public static final int request_bluetooth_and_try_again = 0x7f110131;
        public static final int request_bluetooth_permissions = 0x7f110132;
        public static final int request_bt_permissions = 0x7f110133;
        public static final int request_geolocation_and_rescan = 0x7f110134;
        public static final int request_geolocation_permissions = 0x7f110135;
        public static final int request_storage_permissions = 0x7f110136;
        public static final int request_usb_permissions = 0x7f110137;
        public static final int rescan = 0x7f110138;
        public static final int rotate_graphic = 0x7f110139;
        public static final int scan_finished = 0x7f11013a;
        public static final int scan_started = 0x7f11013b;
        public static final int set_thresholds = 0x7f110140;
        public static final int settings = 0x7f110141;
        public static final int statistic = 0x7f110144;
        public static final int statistic_download_progress = 0x7f110145;
        public static final int statistic_downloaded = 0x7f110146;
        public static final int statistic_not_saved = 0x7f110147;
        public static final int statistic_parse_success = 0x7f110148;
        public static final int statistic_parsing = 0x7f110149;
        public static final int statistic_parsing_progress = 0x7f11014a;
        public static final int statistic_reset_error = 0x7f11014b;
        public static final int statistic_reset_success = 0x7f11014c;
        public static final int statistic_saved = 0x7f11014d;
        public static final int statistic_settings = 0x7f11014e;
        public static final int statistic_settings_written = 0x7f11014f;
        public static final int status = 0x7f110150;
        public static final int sulfur_dioxide_name = 0x7f110152;
        public static final int sulfur_dioxide_symbol = 0x7f110153;
        public static final int summary = 0x7f110154;
        public static final int summary_not_saved = 0x7f110155;
        public static final int summary_saved = 0x7f110156;
        public static final int summary_settings = 0x7f110157;
        public static final int tab_main = 0x7f110158;
        public static final int tab_statistic = 0x7f110159;
        public static final int tab_structure = 0x7f11015a;
        public static final int table = 0x7f11015b;
        public static final int table_datetime = 0x7f11015c;
        public static final int table_not_saved = 0x7f11015d;
        public static final int table_saved = 0x7f11015e;
        public static final int tel = 0x7f11015f;
        public static final int temperature_fail = 0x7f110160;
        public static final int temperature_name = 0x7f110161;
        public static final int temperature_symbol = 0x7f110162;
        public static final int threshold = 0x7f110163;
        public static final int threshold_activity = 0x7f110164;
        public static final int threshold_type = 0x7f110165;
        public static final int threshold_value = 0x7f110166;
        public static final int thresholds = 0x7f110167;
        public static final int thresholds_violated = 0x7f110168;
        public static final int ttm2_01_T = 0x7f110169;
        public static final int ttm2_02_mUSB = 0x7f11016a;
        public static final int uninitialized_device_hint = 0x7f11016b;
        public static final int unsupported_device_hint = 0x7f11016c;
        public static final int unsupported_interface = 0x7f11016d;
        public static final int usb = 0x7f11016e;
        public static final int usb_devices_list = 0x7f11016f;
        public static final int usb_manager_null = 0x7f110170;
        public static final int valid_points_count = 0x7f110171;
        public static final int version = 0x7f110172;
        public static final int view_statistic = 0x7f110173;
        public static final int width = 0x7f110174;
        public static final int win1251_codepage_index = 0x7f110175;
        public static final int write = 0x7f110176;
        public static final int writing_statistic_settings = 0x7f110177;
        public static final int yes = 0x7f110178;
    }

    public static final class style {
        private style() {}

        public static final int AppTheme = 0x7f12000b;
        public static final int AppTheme_AppBarOverlay = 0x7f12000c;
        public static final int AppTheme_NoActionBar = 0x7f12000d;
        public static final int AppTheme_PopupOverlay = 0x7f12000e;
        public static final int StatisticMemoryBlock = 0x7f120197;
    }

    public static final class xml {
        private xml() {}

        public static final int activity_graphic_settings = 0x7f140000;
        public static final int activity_summary_settings = 0x7f140001;
        public static final int externals_file = 0x7f140002;
    }
}
