package com.zalvovan.ZalvovanS;

public final class R {
  private R() {
  }

  public static final class string {
    private string() {
    }

    public static final int default_web_client_id = 2131558485;

    public static final int gcm_defaultSenderId = 2131558491;

    public static final int google_api_key = 2131558492;

    public static final int google_app_id = 2131558493;

    public static final int google_crash_reporting_api_key = 2131558494;

    public static final int google_storage_bucket = 2131558495;

    public static final int project_id = 2131558512;
  }
}
