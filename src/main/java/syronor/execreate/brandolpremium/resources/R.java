package syronor.execreate.brandolpremium.resources;

public final class R {
  public static final class attr {
  }
  
  public static final class string {
	public static int app_name = 2131099679;
    public static int hello_world = 2131099680;
    public static int menu_settings = 2131099681;
    public static int title_activity_billing_unity = 2131099682;
    public static int xperiaplayoptimized_content = 2131099683;
    public static int hello = 2131099678;
    public static int GcmCheckNowLoading = 2131099677;
    public static int startGcmCheckDigNo = 2131099676;
    public static int startGcmCheckDigYes = 2131099675;
    public static int startGcmCheckDigMessage = 2131099674;
    public static int startGcmCheckDigTitle = 2131099673;
    public static int notificationMessage = 2131099672;
    public static int notificationTitle = 2131099671;
    public static int kb_point_unit = 2131099670;
    public static int error999 = 2131099669;
    public static int error210 = 2131099668;
    public static int error200 = 2131099667;
    public static int error190 = 2131099666;
    public static int error180 = 2131099665;
    public static int error160 = 2131099664;
    public static int error150 = 2131099663;
    public static int error140 = 2131099662;
    public static int error130 = 2131099661;
    public static int error120 = 2131099660;
    public static int error110 = 2131099659;
    public static int error100 = 2131099658;
    public static int error090 = 2131099657;
    public static int error080 = 2131099656;
    public static int error070 = 2131099655;
    public static int error060 = 2131099654;
    public static int error050 = 2131099653;
    public static int error040 = 2131099652;
    public static int error030 = 2131099651;
    public static int error020 = 2131099650;
    public static int error010 = 2131099649;
    public static int error000 = 2131099648;
    
  }
  
  public static final class id {
    public static int Blist = 2131361792;
    public static int BTextView00 = 2131361793;
    public static int eula_bt_close = 2131361794;
    public static int eula_webview = 2131361795;
    public static int list = 2131361796;
    public static int TextView00 = 2131361797;
  }
  
  public static final class array {
	public static int kb_item_code = 2131165184;
    public static int kb_item_name = 2131165185;
    public static int kb_item_price = 2131165186;
    public static int kb_item_point = 2131165187;
    public static int kb_item_icon = 2131165188;
    public static int kb_item_detail = 2131165189;
  }
  
  public static final class integer {
    public static int kb_item_add_point = 2131230720;
    public static int google_play_services_version = 2131230721;
  }
  
  public static final class bool {
    public static int kb_monthly_limit = 2131296256;
  }
  
  public static final class layout {
    public static int b_list = 2130903040;
    public static int b_listtext = 2130903041;
    public static int billing = 2130903042;
    public static int eula_activity = 2130903043;
    public static int list = 2130903044;
    public static int listtext = 2130903045;
    public static int main = 2130903046;
  }
  
  public static final class style {
    public static int Theme_IAPTheme = 2131034112;
  }
  
  public static final class drawable {
    public static int app_icon = 2130837504;
    public static int close_tab = 2130837505;
    
    public static int  news_icon_01_1             = 2130837506;
    public static int  news_icon_01_2             = 2130837507;
    public static int  news_icon_01_3             = 2130837508;
    public static int  news_icon_01_4             = 2130837509;
    public static int  news_icon_01_5             = 2130837510;
    public static int  news_icon_01_6             = 2130837511;
    
    public static int  xp_icon                    = 2130837512;
  }

  public static final class xml {
    public static int analytics = 2130968576;
  }
}
