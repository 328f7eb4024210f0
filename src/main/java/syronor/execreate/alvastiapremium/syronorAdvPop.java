/*
 * Shows an advertisement popup over a host Activity, either as a fixed banner image or as a "news"
 * icon that expands into a web page from the ad server. Construction loads saved settings from
 * SharedPreferences and builds the PopupWindow with the banner. When a network is available, it
 * then starts an AsyncTask whose server reply decides whether the news views are built and the
 * saved settings replaced. The public show and hide calls only record the mode, position and
 * viewFlag, then post drawRunnable to the UI thread, which shows or dismisses the popup from that
 * shared state. News mode draws only after a server reply sets checkClear, and freeAdvView tears
 * everything down, so it must be the last call.
 */
package syronor.execreate.alvastiapremium;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class syronorAdvPop {

	// advertisement view --------------------
	public class animeView extends ImageView {

		/**
		 * Handler that advances the frames. flagOn creates it lazily and flagOff or free discards
		 * it, so at most one loop posts messages at a time.
		 */
		private loop animeLoop;

		/**
		 * Nine animation frames cycled in order; free recycles them and sets every entry to null.
		 */
		private Bitmap news_icon[] = new Bitmap[9];
		/**
		 * Alias of this, so the inner Handler can swap the displayed bitmap.
		 */
		public ImageView viewMain = this;
		private boolean animeFlag = false;
		/**
		 * Current frame, kept in 0..8 by the wrap in loop.sleep.
		 */
		private int index = 0;

		public animeView(Context context) {
			super(context);

			// The integer division happens before the float conversion. For example, webHight 192
			// gives 192*2/3 = 128, then 128/64 = 2, so the scale is 0.25 and a 256 px frame
			// becomes 64 px.
			float iconsize = 0.125f * ((float)(webHight * 2/3) / 64f);

			Resources res = context.getResources();

			news_icon[0] = BitmapFactory.decodeResource(res,R.drawable.news_icon_01_1);
			news_icon[0] = scaledBitmap(news_icon[0],iconsize);
			news_icon[1] = BitmapFactory.decodeResource(res,R.drawable.news_icon_01_2);
			news_icon[1] = scaledBitmap(news_icon[1],iconsize);
			news_icon[2] = BitmapFactory.decodeResource(res,R.drawable.news_icon_01_3);
			news_icon[2] = scaledBitmap(news_icon[2],iconsize);
			news_icon[3] = BitmapFactory.decodeResource(res,R.drawable.news_icon_01_4);
			news_icon[3] = scaledBitmap(news_icon[3],iconsize);
			news_icon[4] = BitmapFactory.decodeResource(res,R.drawable.news_icon_01_5);				
			news_icon[4] = scaledBitmap(news_icon[4],iconsize);
			news_icon[5] = BitmapFactory.decodeResource(res,R.drawable.news_icon_01_6);
			news_icon[5] = scaledBitmap(news_icon[5],iconsize);
			news_icon[6] = BitmapFactory.decodeResource(res,R.drawable.news_icon_01_7);
			news_icon[6] = scaledBitmap(news_icon[6],iconsize);
			news_icon[7] = BitmapFactory.decodeResource(res,R.drawable.news_icon_01_8);
			news_icon[7] = scaledBitmap(news_icon[7],iconsize);
			news_icon[8] = BitmapFactory.decodeResource(res,R.drawable.news_icon_01_9);
			news_icon[8] = scaledBitmap(news_icon[8],iconsize);
			// Shows the first frame right away, so the view has its size before any animation
			// runs.
			setImageBitmap(news_icon[index]);
		}

		/**
		 * Stops the animation and leaves the current frame on screen.
		 */
		public void flagOff(){
			animeFlag = false;

			if(animeLoop!=null){
				animeLoop.stop();
				animeLoop = null;
			}

			return;
		}

		/**
		 * sleep(100) advances one frame at once and schedules the next tick 100 ms later. A
		 * repeated call reuses the same Handler, and removeMessages keeps only one tick pending.
		 */
		public void flagOn(){
			animeFlag = true;
			if(animeLoop==null)
				animeLoop = new loop();
			animeLoop.sleep(100);

			return;

		}

		/**
		 * The loop is stopped before the bitmaps are recycled, so no later tick can set a recycled
		 * bitmap.
		 */
		public void free(){

			animeFlag = false;
			if(animeLoop!=null){
				animeLoop.stop();
				animeLoop = null;
			}

			for(int i=0;i<news_icon.length;i++){

				if(news_icon[i]!=null){
					news_icon[i].recycle();
					news_icon[i] = null;
				}

			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event){
			// A press stops the animation first and then runs the touch hook that create_newsView
			// overrides. Returning true for every event keeps the whole gesture on this view.
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:

				if(animeFlag)
					flagOff();

				touch();
				break;
			case MotionEvent.ACTION_UP:
				break;
			}

			return true;
		}

		/**
		 * Sizes are truncated to int; for example, 100 px at scale 0.25 gives 25 px.
		 */
		public Bitmap scaledBitmap(Bitmap bitmap,float scale){
			return Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scale), (int)(bitmap.getHeight() * scale), true);
		}

		/**
		 * Empty hook, replaced by the expand action in create_newsView.
		 */
		public void touch(){
		}


		// アイコンのアニメーションを一定間隔で進める
		public class loop extends Handler {		
			/**
			 * Each delivered tick schedules the next one, so the 100 ms cycle continues until stop
			 * removes the pending message.
			 */
			public void handleMessage(Message msg) {
				sleep(100);
			}

			public void sleep(long delayMills) {
				removeMessages(0);

				// A frame advances only while animeFlag is set, but the tick is rescheduled either
				// way, so only stop() ends the cycle.
				if(animeFlag){
					index++;
					// Wraps around, for example from index 8 to 9 and back to 0.
					if(index>=news_icon.length){
						index = 0;
					}
					if(news_icon[index]!=null)
						viewMain.setImageBitmap(news_icon[index]);
				}

				viewMain.invalidate();
				sendMessageDelayed(obtainMessage(0), delayMills);
			}

			public void stop() {
				removeMessages(0);
			}
		}		
	}
	//-----------------------------------------------

	//<--- 広告取得　処理

    private class syronor_advUpdata extends AsyncTask<String,Integer,Long> {
		
		/**
		 * Gathers the screen metrics and the URL-encoded device model, then requests the version
		 * check with the saved version, package name, model, language, width (sent as y), height
		 * (sent as t) and density. The reply is left in returnStr for onPostExecute, and the Long
		 * result is always null.
		 */
		@Override
		protected Long doInBackground(String... params) {
			
			DisplayMetrics dm = new DisplayMetrics();
	    	_this.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    	float den = dm.scaledDensity;
	    	int x = dm.widthPixels;
	    	int y = dm.heightPixels;
	    	String mod = "";
	    	try {
				mod = URLEncoder.encode(android.os.Build.MODEL ,   "utf-8" );
			} catch (UnsupportedEncodingException e1) {
			};
			
			returnStr = getData("http://www.adhost.example/ad/get_ver.php?v="+adv_ver+"&pname="+_this.getPackageName()+"&dev="+mod+"&la="+_la+"&y="+x+"&t="+y+"&dp="+den);			
			
			return null;
		}
		//<--- sub　httpGetで指定したURLからデータを取得（メイン処理）
		
    	public String getData(String url) {
    		
    		// Stays an empty string when any IOException occurs, so the caller gets "" rather than
    		// null.
    		String result = "";
    		HttpURLConnection con = null;
    		
    		try {
	    		//URLオブジェクトを生成するする
	    		URL urlObj = new URL(url);
	    		//URL接続を確立して入力ストリームを取得
	    		con = (HttpURLConnection)urlObj.openConnection();
	    		//HTTPメソッドをGETに設定する
	    		con.setRequestMethod("GET");
	    		// 接続のタイムアウト設定 5000ms
	    		con.setConnectTimeout(5000);
	    		// 読取りのタイムアウト設定 5000ms
	    		con.setReadTimeout(5000);
	    		// HTTPリダイレクトを自動的に従わない
	    		con.setInstanceFollowRedirects(false);
	    		//URL接続からデータを読み取るための入力ストリームを取得します
	    		con.connect();
	    		// For a status of 400 or above, HttpURLConnection throws here and the result stays
	    		// empty. Redirects are not followed.
	    		final InputStream in = con.getInputStream();
	    		//BufferedInputStreamからBufferedReaderを生成する
	    		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	    		//BufferedReaderから１行づつ読み込む
	    		String line = null;
	    		StringBuilder sb = new StringBuilder();
	    		
				// Lines are joined without separators, so a multi-line reply becomes one string;
				// the caller only splits it on commas.
				while((line = reader.readLine()) != null) {
	    			sb.append(line);
	    		}
				result = sb.toString();
				//終了処理
	    		in.close();
    		} catch (IOException e) {
    			
    		} finally {
    			// 切断
    			con.disconnect();
    		}
			    		
    		return result;
    	}
    	//sub　httpGetで指定したURLからデータを取得（メイン処理）>---
		
		@Override
		protected void onPostExecute(Long result) {
			
			// Runs on the UI thread and hands the fetched text to the updataOK override installed
			// in init.
			updataOK(returnStr);
			
		}
		
		/**
		 * Empty hook, overridden in init to parse the reply.
		 */
		public void updataOK(String str){
			
		}
		
		/**
		 * Starts returnStr empty, so a fetch that fails leaves "" for updataOK.
		 */
		private syronor_advUpdata() {
			super();
			returnStr = "";
		}		
		
		public String returnStr;
		
		private final String syronor_ver_chack = "http://www.adhost.example/ad/get_ver.php?";
		
	}
		
	// 広告URLのアドレス
	private final String syronor_web_url = "http://www.adhost.example/ad/";
	
	
	// 共通keyのグループ
	private static final String KEY = "ADV_VER_KEY";
	/**
	 * Together with KEY, which holds the version string, these name the preference entries: KEY2
	 * stores webHight, KEY3 the page name appended to the ad base URL, and KEY4 openFlag.
	 */
	private static final String KEY2 = "HIGHT_VER_KEY";
	private static final String KEY3 = "HTML_NAME_KEY";
	private static final String KEY4 = "OPEN_FLAG";

	private SharedPreferences pref;
	/**
	 * One editor, taken in init and shared by the reply handler and both touch handlers; each
	 * write is committed at once.
	 */
	private SharedPreferences.Editor e;
	
	private syronor_advUpdata advup;	
	
	private final int WC = LayoutParams.WRAP_CONTENT;
	private final int FP = LayoutParams.FILL_PARENT;
	
	// 設定情報
	private PopupWindow popView;
	/**
	 * Pixel height of the web area, taken from the server reply and saved. It is 0 until a reply
	 * has been stored, and the close-tab size, the icon scale and the popup height all derive from
	 * it.
	 */
	public int webHight = 0;
	private String _la;
	
	private String adv_ver = "";
	private String access_html = "";
	/**
	 * Whether the expanded ad is open. It defaults to true, so the first news display is expanded.
	 */
	private boolean openFlag;
	
	// WEB情報
	private WebView set_web;
	private WebViewClient wvc;     
	private WebChromeClient wcc;
	
	// 画像情報
	private ImageView imageBunner;
	
	// ボタン情報
	private LinearLayout advViewLayout;
	private RelativeLayout advReLayout;	
	
	// クローズボタン
	private ImageView imgclosebtn;
	
	// ぐるぐる情報
	private ProgressBar pbar;	
	private LinearLayout pbarLayout;
	
	// News Button情報
	private animeView newsButton;
	
	// メインレイアウト
	private RelativeLayout popLayout;
	
	// 広告表示のオンオフ
	private boolean viewFlag = false;
	/**
	 * Reports the open state as last loaded or saved.
	 */
	public boolean reOpenFlag(){
		return openFlag;
	}
	
	// バージョンのチェック
	private boolean checkClear = false;
	
	// アクティビティ
	private Activity _this;
	
	// 広告表示に必要なクラスフィールドです
	private int mode = 0;
	
	/**
	 * Popup offsets passed to showAtLocation or update: the first pair is for the collapsed news
	 * icon, the second for banner mode.
	 */
	private int newsX = 0;
	private int newsY = 0;
	private int bunnerX = 0;
	private int bunnerY = 0;
	
	/**
	 * Any locale language containing "ja" maps to "ja" and everything else maps to "en". The
	 * result is sent to the server and selects the banner drawable.
	 */
	public syronorAdvPop(Activity ac) {

		String la = Locale.getDefault().getLanguage();
		
		if(la.indexOf("ja")!=-1){
			la = "ja";
		}else{
			la = "en";
		}
		
		// コンストラクタ
		init(ac,la);
	}
	
	/**
	 * The caller supplies the language code. create_popwindow picks the Japanese banner only for
	 * exactly "ja".
	 */
	public syronorAdvPop(Activity ac,String local) {
		
		// コンストラクタ
		init(ac,local);
	}	
	
	private void init(Activity ac,String local){
		
		// Saved values must be loaded before the popup is built and before the fetch, because both
		// read _la and adv_ver.
		_this = ac;
		_la = local;
		
		// ファイルに必要な情報を読み込む
    	
		pref = _this.getSharedPreferences("SYRONOR_ADVER", Context.MODE_PRIVATE);
        e = pref.edit();
        
        adv_ver = pref.getString(KEY,"");
        webHight = pref.getInt(KEY2,0);
        access_html = pref.getString(KEY3,"");
        openFlag = pref.getBoolean(KEY4,true);
		
		// The banner popup is built before the network checks, so banner mode still works offline
		// or on API level 24, where the fetch is skipped.
		create_popwindow();

		if(android.os.Build.VERSION.SDK_INT==24){
			return;
		}
		
		ConnectivityManager mConnectivityManager = 
				(ConnectivityManager)_this.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// インターネットに接続できるかチェック
		NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
		
		// Without an active connection, no reply arrives, checkClear stays false and news mode
		// never draws.
		if ( info == null || !info.isConnected() ) {	
			return;
		}
		
		if(advup!=null){
			advup = null;
		}
		
		// Parses the reply. A reply containing "UPDATE" is read as comma fields, for example
		// "UPDATE,5,150,top.html" gives version "5", webHight 150 and page "top.html"; these are
		// saved and the news view is built with the animation on. A reply containing "OK" builds
		// the view without animation, but only when a version was saved earlier. Any other text,
		// including an empty failure result, leaves checkClear false.
		advup = new syronor_advUpdata(){
			@Override
			public void updataOK(String str){
				
				if(str!=null){
					
					// アップデートする場合はデータに書き込み＆webview再起動＆キャッシュクリア
					if(str.indexOf("UPDATE")!=-1){
						String[] strbuff = str.split(",",0);
						if(strbuff.length>1){
							
							adv_ver = strbuff[1];
							webHight = Integer.parseInt(strbuff[2]);
							access_html = strbuff[3];
							
							// データベースに書き込み
			                e.putString(KEY,adv_ver);
			                e.putInt(KEY2, webHight);
			                e.putString(KEY3,access_html);
			                e.commit();
			                
			                // set_web is still null on a first update, because the news view is
			                // built after this point. Clearing the cache matters because the
			                // WebView prefers cached pages.
			                if(set_web!=null)
			                	set_web.clearCache(true);
			                
			                checkClear=true;
						}
						
						// Runs whenever "UPDATE" appears, even when the split gave only one field
						// and checkClear stayed false.
						create_newsView(true);
		                
					}else if(str.indexOf("OK")!=-1){
						if(!adv_ver.equals("")){
							create_newsView(false);
							checkClear=true;
						}
					}
	
					// If a show was requested before the reply arrived, drawRunnable returned
					// early at that time, so it is posted again now.
					if(checkClear){
						if(viewFlag){
							if(!popView.isShowing())
								_this.runOnUiThread( drawRunnable );
						}
					}				
				}
			}
		};
		
		// チェック
		if(advup!=null)
			advup.execute("start");
		
		return;
	}
	
	/**
	 * Builds the icon button, the close tab, the web area and the spinner, then attaches them to
	 * popLayout. Each call creates new views and overwrites the fields.
	 */
	private void create_newsView(boolean animeFlag){
		
		// Expanding saves openFlag = true, swaps the icon for the ad layout, widens the popup to
		// full width and moves it to y = screen height − webHight. For example, a height of 1920
		// with webHight 150 gives 1770.
		newsButton = new animeView(_this){
			public void touch(){
				
				openFlag = true;
				e.putBoolean(KEY4,openFlag);
                e.commit();
                if(popView!=null){
                	if(popView.isShowing()){
						try{
							newsButton.setVisibility(View.GONE);
							advViewLayout.setVisibility(View.VISIBLE);
				    		
						    Rect rect = new Rect();
						    _this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
						    
						    DisplayMetrics dm = new DisplayMetrics();
						    _this.getWindowManager().getDefaultDisplay().getMetrics(dm);
						    int y = dm.heightPixels;
						    
				    		popView.setWidth(FP);
				    		popView.setHeight(WC);
				    		popView.setWindowLayoutMode(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
				    		popView.update(0, y-webHight, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				    		
				    		
				    		// Reloads the page on every expand.
				    		set_web.loadUrl(syronor_web_url+access_html);
				    		
				    		
				    	}catch(Exception er){}
                	}
                }
			}
		};
		
		// 広告表示レイアウトの作成
		advViewLayout = new LinearLayout(_this);
		LayoutParams avp = new LayoutParams(FP,WC);		
		advViewLayout.setLayoutParams(avp);
		advViewLayout.setOrientation(LinearLayout.VERTICAL);
		advViewLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
		advViewLayout.setGravity(Gravity.RIGHT);
		advViewLayout.setVisibility(View.GONE);
		
		imgclosebtn = new ImageView(_this);
		imgclosebtn.setImageResource(R.drawable.close_tab);
		
		// The integer division comes first: webHight 150 gives a tab of 100 × 50 px.
		LayoutParams imbp = new LayoutParams(webHight/3*2,webHight/3);
		imgclosebtn.setLayoutParams(imbp);
		
		imgclosebtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view,MotionEvent event){
				
				// Collapses only on release. It saves openFlag = false, and returning true keeps
				// the whole touch sequence on this tab.
				if(event.getAction()==MotionEvent.ACTION_UP){
					
					openFlag = false;
					e.putBoolean(KEY4,openFlag);
                    e.commit(); 
                    
					if(popView!=null){
			    		if(popView.isShowing()){
							try{
								newsButton.setVisibility(View.VISIBLE);
								advViewLayout.setVisibility(View.GONE);

					    		popView.setWidth(WC);
					    		popView.setHeight(WC);
					    		popView.setWindowLayoutMode(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					    		// Returns the popup to the icon position recorded by adv_view.
					    		popView.update(newsX, newsY, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					    		
					    	}catch(Exception er){}
			    		}
			    	}
				}
				return true;
			}
			
		});
		
		// 広告のレイアウト作成
		advReLayout = new RelativeLayout(_this);
		LayoutParams zp = new LayoutParams(FP,webHight);		
		advReLayout.setLayoutParams(zp);
		advReLayout.setBackgroundColor(Color.argb(255, 255, 255, 255));
		advReLayout.setGravity(Gravity.CENTER);
		
		// web作成
		set_web = new WebView(_this);
		
		// From API level 11 on, the web view uses a software layer.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){    
			set_web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}		
		
		set_web.setBackgroundColor(Color.argb(0, 0, 0, 0));
		
		LayoutParams wep = new LayoutParams(FP,webHight);		
		set_web.setLayoutParams(wep);

	    // Returning false keeps every load inside this WebView, so onPageStarted decides where
	    // each URL goes.
	    wvc = new WebViewClient() {
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	          return false;
	        }
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if(pbar!=null)
					pbar.setVisibility(View.GONE);
	        }	        
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        	
	        	// 広告サイト以外のURLは外部ブラウザで開く
	        	if(url.startsWith(syronor_web_url)){
					if(pbar!=null)
						pbar.setVisibility(View.VISIBLE);	        		
	        	}else{
	        		set_web.stopLoading();
				    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				    _this.startActivity(intent);
	        	}
	            
	        }
	        public void onPageFinished(WebView view, String url) {
	            // 読み込み完了でスピナーを隠す
				if(pbar!=null)
					pbar.setVisibility(View.GONE);
	        }
	      }; 	        
	      
		wcc  = new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
            }
        };	      
        
		set_web.getSettings().setJavaScriptEnabled(true);
		set_web.getSettings().setUseWideViewPort(true);
		// A cached copy is served whenever one exists, which is why an UPDATE reply clears the
		// cache.
		set_web.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		set_web.setVerticalScrollbarOverlay(true);
		set_web.setHorizontalScrollBarEnabled(false);
		
		set_web.setWebChromeClient(wcc);
		set_web.setWebViewClient(wvc);

		
		set_web.loadUrl(syronor_web_url+access_html);		
		
		// ぐるぐる作成

		pbarLayout = new LinearLayout(_this);
		LayoutParams abp = new LayoutParams(FP,webHight);		
		pbarLayout.setLayoutParams(abp);
		pbarLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
		pbarLayout.setGravity(Gravity.CENTER);
		
		pbar = new ProgressBar(_this);
		pbar.setBackgroundColor(Color.argb(0, 0, 0, 0));
		LayoutParams pbp = new LayoutParams(WC,WC);		
		pbar.setLayoutParams(pbp);
		
		// The spinner layout is added before the web view, so the transparent web view is drawn
		// above it and the spinner shows through until the page paints.
		pbarLayout.addView(pbar);	
		
		// viewに追加		
		advReLayout.addView(pbarLayout);		
		advReLayout.addView(set_web);
		advViewLayout.addView(imgclosebtn);
		advViewLayout.addView(advReLayout);
		
		add_advView_popwindow(animeFlag);
		
		return;
	}

	/**
	 * Only acts when popLayout exists. Its height is webHight plus a third of it, covering the
	 * close-tab row and the web area; for example, 150 gives 200.
	 */
	private void add_advView_popwindow(boolean animeFlag){
		
		if(popLayout!=null){

			int buff = webHight/3;
			
			int winY = webHight+buff;
			
			LayoutParams npp = new FrameLayout.LayoutParams(FP,winY);		
			popLayout.setLayoutParams(npp);
			
			
			
			RelativeLayout.LayoutParams nbp = new RelativeLayout.LayoutParams(WC,WC);
			nbp.setMargins(0, 0, 0, 0);
			
			popLayout.addView(newsButton,nbp);
			popLayout.addView(advViewLayout);
			
			// When open, the ad shows expanded; otherwise the icon shows, animated only when the
			// caller asked for it.
			if(openFlag){
				newsButton.setVisibility(View.GONE);
				advViewLayout.setVisibility(View.VISIBLE);
				
			}else{
				newsButton.setVisibility(View.VISIBLE);
				advViewLayout.setVisibility(View.GONE);
				
				if(animeFlag){
					newsButton.flagOn();
				}
			}
			
		}
	}
	
	/**
	 * Must run on the UI thread, so callers post it with runOnUiThread. It reads viewFlag and mode
	 * to decide whether to show or dismiss the popup and which layout to use.
	 */
	public final Runnable drawRunnable = new Runnable() {
		public void run() {
			
			if(viewFlag){
				
				if(mode==0){
					
					if(popView==null)
						return;
					
					// News mode waits for a server reply; updataOK posts this runnable again once
					// checkClear is set.
					if(!checkClear)
						return;
					
		            if(openFlag){
		            	
		            	newsButton.setVisibility(View.GONE);
			    		advViewLayout.setVisibility(View.VISIBLE);
			    		imageBunner.setVisibility(View.GONE);
					    
			    		Rect rect = new Rect();
					    _this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
					    
					    DisplayMetrics dm = new DisplayMetrics();
					    _this.getWindowManager().getDefaultDisplay().getMetrics(dm);
					    int y = dm.heightPixels;
					    
					    popView.setWidth(FP);
			    		popView.setHeight(WC);
			    		popView.setWindowLayoutMode(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
				    	// The expanded popup uses a fixed x of 90 and sits webHight above the
				    	// bottom of the screen.
				    	popView.showAtLocation(_this.getWindow().getDecorView(), Gravity.NO_GRAVITY,90,y-webHight);
				    	set_web.loadUrl(syronor_web_url+access_html);
				    	
				    	
		            }else{
		            	
		                newsButton.setVisibility(View.VISIBLE);
			    		advViewLayout.setVisibility(View.GONE);
			    		imageBunner.setVisibility(View.GONE);
					    
			    		popView.setWidth(WC);
			    		popView.setHeight(WC);
				    	popView.setWindowLayoutMode(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				    	popView.showAtLocation(_this.getWindow().getDecorView(), Gravity.NO_GRAVITY,newsX,newsY);		    	
		            }
				    
				} else if(mode == MODE_BUNNER) {
					
					// Banner mode does not wait for a server reply. It hides any news views that
					// exist and shows only the banner image.
					if(popView==null)
						return;
					
					if(newsButton!=null)
			        	newsButton.setVisibility(View.GONE);
			        
			        if(advViewLayout!=null)
			        	advViewLayout.setVisibility(View.GONE);
			        
			        if(imageBunner!=null){

						// The banner is chosen again from the current device locale rather than
						// _la. getIdentifier returns 0 when the optional named drawable is absent,
						// which falls back to the bundled image.
						String la = Locale.getDefault().getLanguage();
						
						if(la.indexOf("ja")!=-1){
							int resId = _this.getResources().getIdentifier("kemcobanner_up", "drawable" , _this.getPackageName());
							if(resId == 0)
								resId = R.drawable.kemcobanner;
							imageBunner.setImageResource(resId);

						} else {
							int resId = _this.getResources().getIdentifier("kemcobanner_up_en", "drawable" , _this.getPackageName());
							if(resId == 0)
								resId = R.drawable.kemcobanner_en;
							imageBunner.setImageResource(resId);
						}
						
			        	imageBunner.setVisibility(View.VISIBLE);
			        }
			        
			        // Uses the size computed in create_popwindow.
			        popView.setWidth(bannerSizeW);
		    		popView.setHeight(bannerSizeH);
			    	popView.showAtLocation(_this.getWindow().getDecorView(), Gravity.NO_GRAVITY,bunnerX,bunnerY);

				}
			} else{
				// When hidden, the popup is dismissed only if it is currently showing.
				if (popView.isShowing() == true) {
					popView.dismiss();
				}
			}
		}
	};	
	
	
	/**
	 * MODE_NEWS equals the default mode value 0.
	 */
	private static final int MODE_NEWS = 0;
	private static final int MODE_BUNNER = 1;
	
	/**
	 * Records the mode and position, but posts the draw only when switching from hidden. A call
	 * while already visible just updates the fields used at the next show.
	 */
	public void adv_bunner_view(int x,int y){
		
		mode = MODE_BUNNER;
		bunnerX = x;
		bunnerY = y;
		
		if(!viewFlag){
			viewFlag = true;
			if(popView!=null)
				_this.runOnUiThread( drawRunnable );
		}

	}
	
	
	/**
	 * Shows the news popup at offset 0,0.
	 */
	public void adv_view() {
		adv_view(0,0,true);
	}

	public void adv_view(int x,int y) {
		adv_view(x,y,false);
	}
	
	/**
	 * Same pattern as the banner call: the state is always updated, but the draw is posted only on
	 * a change from hidden to shown.
	 */
	public void adv_view(int x,int y,boolean flag) {
		
		mode = MODE_NEWS;
		newsX = x;
		newsY = y;
		
		if(!viewFlag){
			viewFlag = true;
			if(popView!=null)
				_this.runOnUiThread( drawRunnable );
		}
	}

	public void adv_view_off() {
		adv_view_off(false);
	}
	
	/**
	 * Posts the draw only when the popup was marked visible, so repeated calls do nothing.
	 */
	public void adv_view_off(boolean flag) {
		
		if(viewFlag){
			viewFlag = false;
			if(popView!=null)
				_this.runOnUiThread( drawRunnable );
		}
	}

	/**
	 * Filled in by create_popwindow and exposed through the getters, so the host can lay out its
	 * views around the banner.
	 */
	private int bannerSizeW = 0;
	private int bannerSizeH = 0;

	private void create_popwindow(){

		WindowManager mWindowManager = _this.getWindowManager();
		
        Display d=mWindowManager.getDefaultDisplay();

        Point p = getRealSize(_this);
        int x=p.x;
        int y=p.y;
        
        // The shorter screen side becomes the banner width; for example, 1080 × 1920 gives 1080.
        if(y<x)
        	x = y;
        
		// The decor view passed here as content is replaced below by popLayout.
		popView = new PopupWindow(_this.getWindow().getDecorView());
		
		popLayout = new RelativeLayout(_this);;
		LayoutParams npp = new LayoutParams(WC,WC);
		popLayout.setLayoutParams(npp);
		popLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));

		int resImg;
		
		if(_la.equals("ja")) {
			resImg = _this.getResources().getIdentifier("kemcobanner_up", "drawable" , _this.getPackageName());
			if(resImg == 0)
				resImg = R.drawable.kemcobanner;
		} else {
			resImg = _this.getResources().getIdentifier("kemcobanner_up_en", "drawable" , _this.getPackageName());
			if(resImg == 0)
				resImg = R.drawable.kemcobanner_en;
		}
		
        imageBunner = new ImageView(_this);
        imageBunner.setImageResource(resImg);
        imageBunner.setScaleType(ImageView.ScaleType.FIT_CENTER);
        
        // Keeps a 640:75 aspect ratio; for example, a width of 1080 gives 126.5625, truncated to
        // 126.
        RelativeLayout.LayoutParams rpm = new RelativeLayout.LayoutParams(x,(int)((x/640f)*75f));
        rpm.addRule(RelativeLayout.CENTER_HORIZONTAL);
        
        bannerSizeW = x;
        bannerSizeH = (int)((x/640f)*75f);
        
		rpm.setMargins(0, 0, 0, 0);
		
		popLayout.addView(imageBunner,rpm);
		
		popView.setContentView(popLayout);
        
	}

	/**
	 * Returns the full display size, including system bars. API 17 and above use getRealSize, API
	 * 13–16 read the raw size through reflection, and lower levels or a reflection failure return
	 * 0,0.
	 */
	@SuppressLint("NewApi")
	public static Point getRealSize(Activity activity){
	    Display display = activity.getWindowManager().getDefaultDisplay();
	    Point ret = new Point(0, 0);
	    if(Build.VERSION.SDK_INT >= 17){
	        display.getRealSize(ret);
	    }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
	        try{
	            Method mGetRawW = Display.class.getMethod("getRawWidth");
	            Method mGetRawH = Display.class.getMethod("getRawHeight");
	            ret.set(
	                ((Integer) mGetRawW.invoke(display)).intValue(),
	                ((Integer) mGetRawH.invoke(display)).intValue());
	        }catch(Exception e){
	            e.printStackTrace();
	        }
	    }
	    return ret;
	}	
	
    // View以下を再帰的に解放する関数
	public static final void cleanupView(View view){

		// Drops image, progress and thumb drawables so that the views stop referencing their
		// bitmaps.
		if(view instanceof ImageButton) {
			((ImageButton) view).setImageDrawable(null);

		}else{
			if(view instanceof ImageView){
				((ImageView) view).setImageDrawable(null);
			}else{
				if(view instanceof SeekBar) {
					SeekBar seekbar = ((SeekBar) view);
					seekbar.setProgressDrawable(null);
					seekbar.setThumb(null);
				}
			}
		}
		
		// setBackground exists only from API level 16; older levels use the earlier setter.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			view.setBackground(null);
		}else{
			view.setBackgroundDrawable(null);
		}

		// Recurses depth-first into every child of a group.
		if(view instanceof ViewGroup){
			ViewGroup group = ((ViewGroup) view);

			int count = group.getChildCount();
			for(int i=0; i<count; i++){
				cleanupView(group.getChildAt(i));
			}
		}
	}
	
	
	public int getBannerSizeH() {
		return bannerSizeH;
	}


	public int getBannerSizeW() {
		return bannerSizeW;
	}


	/**
	 * Cancelling the task first means updataOK never runs on views that are being freed, because a
	 * cancelled AsyncTask skips onPostExecute.
	 */
	public void freeAdvView(){
	
		viewFlag = false;
		
		if(advup!=null){
			advup.cancel(false);
			advup = null;
		}
		
		// web
		if(set_web!=null){
			// The WebView is detached from its clients before being destroyed, so no callback
			// reaches the nulled fields.
			set_web.stopLoading();
			set_web.setWebChromeClient(null);
			set_web.setWebViewClient(null);
			set_web.destroy();
			set_web = null;
		}
		
		// ボタン
		if(imgclosebtn!=null){
			cleanupView(imgclosebtn);
			imgclosebtn = null;
		}			
	
		// 画像
		if(imageBunner!=null){
			cleanupView(imageBunner);
			imageBunner = null;
		}				
		
		// 円
		if(pbar!=null){
			pbar = null;
		}
		
		if(pbarLayout!=null){
			cleanupView(pbarLayout);
			pbarLayout = null;
		}

		// ニュース
		if(newsButton!=null){
			// Stops the icon loop and recycles the frames before the drawables are cleared.
			newsButton.free();
			cleanupView(newsButton);
			newsButton = null;
		}
		
		// アドオンレイアウト
		if(advViewLayout!=null){
			cleanupView(advViewLayout);
			advViewLayout = null;
		}
		
		if(popLayout!=null){
			cleanupView(popLayout);
			popLayout = null;
		}
		
		
		// Once popView is null, the show and hide calls post nothing.
		if(popView!=null){
			if(popView.isShowing()){
				popView.setBackgroundDrawable(null);
				popView.dismiss();
			}
			popView = null;
		}
        // Asks the runtime to collect the views and bitmaps released above.
        System.gc();
	}

}
