package com.calrinia.woscollector;

/** Application resource IDs. */
public final class R {
    private R() { }
    /** Color resource IDs for collector styles. */
    public static final class color {
        /** Accent color. */
    public static int collector_accent = 2131034159;
        /** Background color. */
    public static int collector_background = 2131034160;
        /** Border color. */
    public static int collector_border = 2131034161;
        /** Error color. */
    public static int collector_error = 2131034162;
        /** Secondary text color. */
    public static int collector_muted = 2131034163;
        /** Primary action color. */
    public static int collector_primary = 2131034164;
        /** Dark primary action color. */
    public static int collector_primary_dark = 2131034165;
        /** Surface color. */
    public static int collector_surface = 2131034166;
        /** Primary text color. */
    public static int collector_text = 2131034167;
    private color() { }
    }
    /** Drawable resource IDs for collector graphics. */
    public static final class drawable {
        /** Application icon drawable. */
    public static int ic_collector = 2131165327;
        /** Notification icon drawable. */
    public static int ic_notification = 2131165336;
    private drawable() { }
    }
    /** View resource IDs used by the collector layouts. */
    public static final class id {
        private id() { }
    
    public static int allianceStatusRow = 2131230791;
    public static int captureStatusRow = 2131230811;
    public static int errorText = 2131230878;
    public static int installPcapdroidButton = 2131230920;
    public static int launchWosButton = 2131230928;
    public static int outputStatusRow = 2131231028;
    public static int pcapdroidStatusRow = 2131231039;
    public static int progress = 2131231046;
    public static int retryUploadButton = 2131231053;
    public static int serverStatusRow = 2131231084;
    public static int startCaptureButton = 2131231108;
    public static int statusLabel = 2131231114;
    public static int statusValue = 2131231115;
    public static int stopCaptureButton = 2131231117;
    public static int uploadExistingButton = 2131231174;
    public static int uploadStatusRow = 2131231175;
    public static int versionText = 2131231177;
    }
    /** Layout resource IDs for collector screens. */
    public static final class layout {
        private layout() { }
    
    public static int activity_main = 2131427356;
    public static int status_row = 2131427435;
    }
    /** String resource IDs for visible and operational collector text. */
    public static final class string {
        private string() { }
    
    public static int alliance_pairing_required = 2131623963;
    public static int app_name = 2131623965;
    public static int busy = 2131623973;
    public static int capture_empty = 2131623981;
    public static int capture_file_invalid = 2131623982;
    public static int capture_name_invalid = 2131623983;
    public static int capture_receive_failed = 2131623984;
    public static int capture_start_failed = 2131623985;
    public static int capture_stop_failed = 2131623986;
    public static int capture_too_large = 2131623987;
    public static int install_pcapdroid_action = 2131623999;
    public static int launch_action = 2131624001;
    public static int no_pending_capture = 2131624102;
    public static int notification_capturing = 2131624103;
    public static int notification_channel = 2131624104;
    public static int notification_preparing = 2131624105;
    public static int notification_uploading = 2131624106;
    public static int packet_capture_title = 2131624107;
    public static int pair_failed = 2131624108;
    public static int pair_link_invalid = 2131624109;
    public static int pair_success = 2131624110;
    public static int pcapdroid_missing = 2131624116;
    public static int retry_upload_action = 2131624117;
    public static int screen_subtitle = 2131624118;
    public static int screen_title = 2131624119;
    public static int start_capture_action = 2131624126;
    public static int status_alliance = 2131624127;
    public static int status_alliance_connected = 2131624128;
    public static int status_alliance_pending = 2131624129;
    public static int status_capture = 2131624131;
    public static int status_capturing = 2131624132;
    public static int status_installed = 2131624133;
    public static int status_never = 2131624134;
    public static int status_not_installed = 2131624135;
    public static int status_output = 2131624136;
    public static int status_pcapdroid = 2131624137;
    public static int status_server = 2131624138;
    public static int status_server_checking = 2131624139;
    public static int status_server_offline = 2131624140;
    public static int status_server_online = 2131624141;
    public static int status_stopped = 2131624142;
    public static int status_title = 2131624143;
    public static int status_upload = 2131624144;
    public static int status_upload_failed = 2131624145;
    public static int status_upload_preparing = 2131624146;
    public static int status_upload_success = 2131624147;
    public static int status_uploading = 2131624148;
    public static int stop_capture_action = 2131624149;
    public static int upload_existing_action = 2131624150;
    public static int upload_failed = 2131624151;
    public static int upload_success = 2131624152;
    public static int wos_missing = 2131624153;
    }
    /** Style resource IDs for collector widgets. */
    public static final class style {
        private style() { }
    
    public static int PrimaryActionButton = 2131689796;
    public static int SecondaryActionButton = 2131689814;
    public static int SectionTitle = 2131689815;
    public static int Theme_WosCommunityCollector = 2131690103;
    }
    /** XML resource IDs for backup configuration. */
    public static final class xml {
        private xml() { }
    
    public static int data_extraction_rules = 2131820544;
    }
}
