package com.welrivel.calux;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f020002;
    public static int purple_200 = 0x7f020007;
    public static int purple_500 = 0x7f020008;
    public static int purple_700 = 0x7f020009;
    public static int teal_200 = 0x7f02000a;
    public static int teal_700 = 0x7f02000b;
    public static int white = 0x7f02000e;

    private color() {}
  }
  public static final class drawable {
    public static int ic_launcher_background = 0x7f040009;
    public static int ic_launcher_foreground = 0x7f04000a;
    public static int ic_notification = 0x7f04000b;
    public static int widget_bg_dark = 0x7f040019;
    public static int widget_bg_light = 0x7f04001a;

    private drawable() {}
  }
  public static final class id {
    public static int empty_text = 0x7f050037;
    public static int header_dot = 0x7f05003c;
    public static int row1 = 0x7f050055;
    public static int row2 = 0x7f050056;
    public static int row3 = 0x7f050057;
    public static int row4 = 0x7f050058;
    public static int row5 = 0x7f050059;
    public static int stripe1 = 0x7f05005d;
    public static int stripe2 = 0x7f05005e;
    public static int stripe3 = 0x7f05005f;
    public static int stripe4 = 0x7f050060;
    public static int stripe5 = 0x7f050061;
    public static int sub1 = 0x7f050062;
    public static int sub2 = 0x7f050063;
    public static int sub3 = 0x7f050064;
    public static int sub4 = 0x7f050065;
    public static int sub5 = 0x7f050066;
    public static int text1 = 0x7f050078;
    public static int text2 = 0x7f050079;
    public static int text3 = 0x7f05007a;
    public static int text4 = 0x7f05007b;
    public static int text5 = 0x7f05007c;
    public static int widget_root = 0x7f05008d;
    public static int widget_subtitle = 0x7f05008e;
    public static int widget_title = 0x7f05008f;

    private id() {}
  }
  public static final class layout {
    public static int calux_widget = 0x7f070000;
    public static int layout = 0x7f070004;

    private layout() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_foreground = 0x7f080001;
    public static int ic_launcher_round = 0x7f080002;

    private mipmap() {}
  }
  public static final class string {
    public static int app_name = 0x7f090003;
    public static int gcm_defaultSenderId = 0x7f090010;
    public static int google_api_key = 0x7f090011;
    public static int google_app_id = 0x7f090012;
    public static int google_crash_reporting_api_key = 0x7f090013;
    public static int google_storage_bucket = 0x7f090014;
    public static int project_id = 0x7f09005c;
    public static int widget_app_name = 0x7f09006a;
    public static int widget_next_events = 0x7f09006b;
    public static int widget_no_events = 0x7f09006c;

    private string() {}
  }
  public static final class style {
    public static int Theme_Calux = 0x7f0a0009;

    private style() {}
  }
  public static final class xml {
    public static int backup_rules = 0x7f0c0000;
    public static int calux_widget_info = 0x7f0c0001;
    public static int data_extraction_rules = 0x7f0c0002;

    private xml() {}
  }
}
