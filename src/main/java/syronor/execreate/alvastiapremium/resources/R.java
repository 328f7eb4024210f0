package syronor.execreate.alvastiapremium.resources;

public final class R {
  public static final class string {
	public static final int app_name = 2131230752;
    public static final int error000 = 2131230720;
    public static final int error010 = 2131230721;
    public static final int error020 = 2131230722;
    public static final int error030 = 2131230723;
    public static final int error040 = 2131230724;
    public static final int error050 = 2131230725;
    public static final int error060 = 2131230726;
    public static final int error070 = 2131230727;
    public static final int error080 = 2131230728;
    public static final int error090 = 2131230729;
    public static final int error100 = 2131230730;
    public static final int error110 = 2131230731;
    public static final int error120 = 2131230732;
    public static final int error130 = 2131230733;
    public static final int error140 = 2131230734;
    public static final int error150 = 2131230735;
    public static final int error160 = 2131230736;
    public static final int error180 = 2131230737;
    public static final int error190 = 2131230738;
    public static final int error200 = 2131230739;
    public static final int error210 = 2131230740;
    public static final int error999 = 2131230741;
    public static final int kb_point_unit_front = 2131230742;
    public static final int kb_point_unit = 2131230743;
    public static final int notificationTitle = 2131230744;
    public static final int notificationMessage = 2131230745;
    public static final int startGcmCheckDigTitle = 2131230746;
    public static final int startGcmCheckDigMessage = 2131230747;
    public static final int startGcmCheckDigYes = 2131230748;
    public static final int startGcmCheckDigNo = 2131230749;
    public static final int GcmCheckNowLoading = 2131230750;
    public static final int hello = 2131230751;
    public static final int hello_world = 2131230753;
    public static final int menu_settings = 2131230754;
    public static final int title_activity_billing_unity = 2131230755;
    public static final int xperiaplayoptimized_content = 2131230756;
  }
  
  public static final class drawable {
    public static final int app_icon = 2130837555;
    public static final int close_tab = 2130837561;

    public static final int  news_icon_01_1             = 2130837615;
    public static final int  news_icon_01_2             = 2130837616;
    public static final int  news_icon_01_3             = 2130837617;
    public static final int  news_icon_01_4             = 2130837618;
    public static final int  news_icon_01_5             = 2130837619;
    public static final int  news_icon_01_6             = 2130837620;
    
    public static final int  xp_icon                    = 2130837630;
  }
  
  public static final class id {
    public static final int Blist = 2131624038;
    public static final int BTextView00 = 2131624039;
    public static final int eula_bt_close = 2131624040;
    public static final int eula_webview = 2131624041;
    public static final int list = 2131624054;
    public static final int TextView00 = 2131624055;
  }
  
  public static final class array {
    public static final int kb_item_code = 2131296256;
    public static final int kb_item_name = 2131296257;
    public static final int kb_item_price = 2131296258;
    public static final int kb_item_point = 2131296259;
    public static final int kb_item_icon = 2131296260;
    public static final int kb_item_detail = 2131296261;
  }
  
  public static final class integer {
	public static final int kb_item_add_point = 2131361792;
	public static final int google_play_services_version = 2131361793;
  }
  
  public static final class bool {
    public static final int kb_monthly_limit = 2131427328;
  }
  
  public static final class layout {
    public static final int b_list = 2130903063;
    public static final int b_listtext = 2130903064;
    public static final int billing = 2130903065;
    public static final int eula_activity = 2130903066;
    public static final int list = 2130903074;
    public static final int listtext = 2130903075;
    public static final int main = 2130903076;
  }
  
  public static final class style {
    public static final int Theme_IAPTheme = 2131165184;
  }

  public static final class xml {
    public static final int analytics = 2131034112;
  }
}
