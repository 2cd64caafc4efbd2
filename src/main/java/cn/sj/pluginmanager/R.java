package cn.sj.pluginmanager;

public final class R {
  private R() {}

  public static final class anim {
    // aapt 1 puts attr at 0x7f01, so the anim takes the id that the build gives it
    public static final int loading = com.cydara.tv.R.anim.loading;

    private anim() {}
  }

  public static final class attr {
    public static final int circleColor = 0x7f030068;

    public static final int circleWith = 0x7f03006a;

    private attr() {}
  }

  public static final class color {
    public static final int black = 0x7f05002a;

    public static final int purple_200 = 0x7f050063;

    public static final int purple_500 = 0x7f050064;

    public static final int purple_700 = 0x7f050065;

    public static final int teal_200 = 0x7f050075;

    public static final int teal_700 = 0x7f050076;

    public static final int white = 0x7f050088;

    private color() {}
  }

  public static final class dimen {
    public static final int dp126 = 0x7f06005c;

    public static final int dp13 = 0x7f06005d;

    public static final int dp14 = 0x7f06005e;

    public static final int dp16 = 0x7f06005f;

    public static final int dp2 = 0x7f060060;

    public static final int dp218 = 0x7f060061;

    public static final int dp234 = 0x7f060062;

    public static final int dp24 = 0x7f060063;

    public static final int dp25 = 0x7f060064;

    public static final int dp30 = 0x7f060065;

    public static final int dp34 = 0x7f060066;

    public static final int dp40 = 0x7f060067;

    public static final int dp6 = 0x7f060068;

    public static final int dp672 = 0x7f060069;

    public static final int dp7 = 0x7f06006a;

    public static final int dp8 = 0x7f06006b;

    private dimen() {}
  }

  public static final class drawable {
    public static final int dialog_background = 0x7f070070;

    public static final int error = 0x7f070071;

    public static final int loading = 0x7f070083;

    public static final int progress_background = 0x7f070092;

    public static final int progress_foreground = 0x7f070093;

    public static final int progressbar = 0x7f070094;

    private drawable() {}
  }

  public static final class id {
    public static final int circle_bar = 0x7f080077;

    public static final int downloading_progress_bar = 0x7f080095;

    public static final int iv_dex_loading = 0x7f0800cb;

    public static final int iv_summary = 0x7f0800d3;

    public static final int rl_dex_load = 0x7f080129;

    public static final int rl_download = 0x7f08012a;

    public static final int rl_download_progress = 0x7f08012b;

    public static final int rl_summary_list = 0x7f080132;

    public static final int summary_list = 0x7f080169;

    public static final int tv_dex_loading = 0x7f080197;

    public static final int tv_downloading = 0x7f08019a;

    public static final int tv_process = 0x7f0801ae;

    public static final int tv_summary = 0x7f0801bf;

    private id() {}
  }

  public static final class layout {
    public static final int dialog = 0x7f0b001e;

    public static final int item_summary = 0x7f0b0038;

    public static final int plugin_download = 0x7f0b004d;

    private layout() {}
  }

  public static final class string {
    public static final int app_name = 0x7f0d001e;

    public static final int download_error = 0x7f0d0035;

    public static final int plugin_load_error = 0x7f0d005c;

    public static final int plugin_downloading = 0x7f0d005b;

    public static final int plugin_loading = 0x7f0d005d;

    private string() {}
  }

  public static final class styleable {
    public static final int[] CircleProgressBar = { 0x7f030068, 0x7f03006a };

    public static final int CircleProgressBar_circleColor = 0;

    public static final int CircleProgressBar_circleWith = 1;

    private styleable() {}
  }
}
