package de.elritra.timeoffice;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131099758;

    private color() {}
  }

  public static final class drawable {
    public static int splash = 2131230971;

    private drawable() {}
  }

  public static final class layout {
    public static int activity_main = 2131492893;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_background = 2131623937;

    public static int ic_launcher_foreground = 2131623938;

    public static int ic_launcher_round = 2131623939;

    public static int elritra_logo = 2131623940;

    private mipmap() {}
  }

  public static final class plurals {
    public static int group_roster_change_message = 2131755008;

    public static int group_roster_change_title = 2131755009;

    public static int personal_roster_change_message = 2131755011;

    public static int personal_roster_change_title = 2131755012;

    public static int unread_msg_notification_msg = 2131755013;

    public static int unread_msg_notification_title = 2131755014;

    public static int vacant_duty_change_notification_message = 2131755015;

    public static int vacant_duty_change_notification_title = 2131755016;

    private plurals() {}
  }

  public static final class string {
    public static int app_name = 2131886108;

    public static int com_google_firebase_crashlytics_mapping_file_id = 2131886127;

    public static int custom_url_scheme = 2131886147;

    public static int default_web_client_id = 2131886149;

    public static int gcm_defaultSenderId = 2131886164;

    public static int google_api_key = 2131886168;

    public static int google_app_id = 2131886169;

    public static int google_crash_reporting_api_key = 2131886170;

    public static int google_storage_bucket = 2131886171;

    public static int package_name = 2131886282;

    public static int project_id = 2131886289;

    public static int roster_change_notification_channel_desc = 2131886290;

    public static int roster_change_notification_channel_title = 2131886291;

    public static int title_activity_main = 2131886301;

    public static int unread_msg_notification_channel_desc = 2131886302;

    public static int unread_msg_notification_channel_title = 2131886303;

    public static int vacant_duty_change_notification_channel_desc = 2131886304;

    public static int vacant_duty_change_notification_channel_title = 2131886305;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131951627;

    public static int AppTheme_NoActionBar = 2131951629;

    public static int AppTheme_NoActionBarLaunch = 2131951630;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2132082688;

    public static int config = 2132082689;

    public static int data_extraction_rules = 2132082690;

    public static int file_paths = 2132082692;

    private xml() {}
  }
}
