package android.support.v7.e;

public final class R
{
  public static final class id
  {
    public static final int action_container = 2131296271;
    public static final int action_divider = 2131296273;
    public static final int action_image = 2131296274;
    public static final int action_text = 2131296288;
    public static final int actions = 2131296289;
    public static final int async = 2131296318;
    public static final int blocking = 2131296329;
    public static final int chronometer = 2131296351;
    public static final int forever = 2131296497;
    public static final int icon = 2131296527;
    public static final int icon_group = 2131296528;
    public static final int info = 2131296535;
    public static final int italic = 2131296553;
    public static final int item_touch_helper_previous_elevation = 2131296554;
    public static final int line1 = 2131296582;
    public static final int line3 = 2131296583;
    public static final int normal = 2131296713;
    public static final int notification_background = 2131296715;
    public static final int notification_main_column = 2131296716;
    public static final int notification_main_column_container = 2131296717;
    public static final int right_icon = 2131296778;
    public static final int right_side = 2131296779;
    public static final int text = 2131296870;
    public static final int text2 = 2131296871;
    public static final int time = 2131296883;
    public static final int title = 2131296888;
  }
  
  public static final class dimen
  {
    public static final int compat_button_inset_horizontal_material = 2131165299;
    public static final int compat_button_inset_vertical_material = 2131165300;
    public static final int compat_button_padding_horizontal_material = 2131165301;
    public static final int compat_button_padding_vertical_material = 2131165302;
    public static final int compat_control_corner_material = 2131165303;
    public static final int fastscroll_default_thickness = 2131165357;
    public static final int fastscroll_margin = 2131165358;
    public static final int fastscroll_minimum_range = 2131165359;
    public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165374;
    public static final int item_touch_helper_swipe_escape_max_velocity = 2131165375;
    public static final int item_touch_helper_swipe_escape_velocity = 2131165376;
    public static final int notification_action_icon_size = 2131165388;
    public static final int notification_action_text_size = 2131165389;
    public static final int notification_big_circle_margin = 2131165390;
    public static final int notification_content_margin_start = 2131165391;
    public static final int notification_large_icon_height = 2131165392;
    public static final int notification_large_icon_width = 2131165393;
    public static final int notification_main_column_padding_top = 2131165394;
    public static final int notification_media_narrow_margin = 2131165395;
    public static final int notification_right_icon_size = 2131165396;
    public static final int notification_right_side_padding_top = 2131165397;
    public static final int notification_small_icon_background_padding = 2131165398;
    public static final int notification_small_icon_size_as_large = 2131165399;
    public static final int notification_subtext_size = 2131165400;
    public static final int notification_top_pad = 2131165401;
    public static final int notification_top_pad_large_text = 2131165402;
  }
  
  public static final class styleable
  {
    public static final int[] FontFamily = { 2130968787, 2130968788, 2130968789, 2130968790, 2130968791, 2130968792 };
    public static final int FontFamilyFont_android_font = 0;
    public static final int FontFamilyFont_android_fontStyle = 2;
    public static final int FontFamilyFont_android_fontWeight = 1;
    public static final int FontFamilyFont_font = 3;
    public static final int FontFamilyFont_fontStyle = 4;
    public static final int FontFamilyFont_fontWeight = 5;
    public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 2130968785, 2130968793, 2130968794 };
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 1;
    public static final int FontFamily_fontProviderFetchStrategy = 2;
    public static final int FontFamily_fontProviderFetchTimeout = 3;
    public static final int FontFamily_fontProviderPackage = 4;
    public static final int FontFamily_fontProviderQuery = 5;
    public static final int RecyclerView_android_descendantFocusability = 1;
    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_fastScrollEnabled = 2;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
    public static final int RecyclerView_layoutManager = 7;
    public static final int RecyclerView_reverseLayout = 8;
    public static final int RecyclerView_spanCount = 9;
    public static final int RecyclerView_stackFromEnd = 10;
    public static final int[] RecyclerView = { 16842948, 16842993, 2130968779, 2130968780, 2130968781, 2130968782, 2130968783, 2130968828, 2130968979, 2130969009, 2130969015 };
  }
}
