/*
 * Shows the saved EULA text in a WebView, then returns to the activity that opened it. showEula
 * gets the text from getEulaString, records the caller's class in bootActClass and in the intent,
 * and starts this screen only when the text is non-empty. onCreate keeps only the section for the
 * current language. The close button and the back key both go through close, which relaunches the
 * recorded class and finishes.
 */
package syronor.support.kemcoeulalib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class EulaActivity
  extends Activity
{
  private static final String EULA = "EULA_STRING";
  private static final String KEY = "SYRONOR_EULA";
  private static final String VER = "EULA_VER";
  public static Class<? extends Activity> bootActClass = null;
  
  // Kills the process and forces a crash if the APK signature hash does not match
  private void verifySignature()
  {
    try
    {
      if (1961694519 != getPackageManager().getPackageInfo(getPackageName(), 64).signatures[0].hashCode()) {
        android.os.Process.killProcess(android.os.Process.myPid());
        int i = 0 / 0;
      }
    }
    catch (Throwable t)
    {
      throw EulaActivity.<RuntimeException>sneakyThrow(t);
    }
  }
  
  /**
   * Uses the text cached in preferences first. Only when that is empty does it read
   * syronor_eula.htm from assets, keeping every line, including the version line. A read error is
   * swallowed, so the result may be partial or empty.
   */
  protected static final String getEulaString(Activity p_act)
  {
    SharedPreferences save = p_act.getSharedPreferences("SYRONOR_EULA", 0);
    String eula_str = save.getString("EULA_STRING", "");
    if (eula_str.equals("")) {
      try
      {
        InputStream in = p_act.getAssets().open("syronor_eula.htm");
        
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        for (String s = br.readLine(); s != null; s = br.readLine()) {
          eula_str = eula_str + s + "\n";
        }
        if (in != null) {
          in.close();
        }
        if (br != null) {
          br.close();
        }
      }
      catch (Exception e) {}
    }
    return eula_str;
  }
  
  protected static final String getEulaVer(Activity p_act)
  {
    SharedPreferences save = p_act.getSharedPreferences("SYRONOR_EULA", 0);
    return save.getString("EULA_VER", "");
  }
  
  public static final void showEula(Activity cls)
  {
    String eula_str = getEulaString(cls);
    bootActClass = cls.getClass();
    if (!eula_str.equals(""))
    {
      Intent intent = new Intent(cls, EulaActivity.class);
      // 1073741824 is Intent.FLAG_ACTIVITY_NO_HISTORY, so the EULA screen is not left on the back
      // stack.
      intent.setFlags(1073741824);
      intent.putExtra("bootActClass", bootActClass);
      cls.startActivity(intent);
    }
  }
  
  @SuppressWarnings("unchecked")
  void close()
  {
    // A restored process has lost the static field; the intent still carries the class
    if (bootActClass == null) {
      bootActClass = (Class<? extends Activity>)getIntent().getSerializableExtra("bootActClass");
    }
    Intent intent = new Intent(this, bootActClass);
    // The flags are NO_HISTORY, NEW_TASK (268435456) and CLEAR_TOP (67108864). Together they bring
    // the caller back and clear anything above an existing instance of it, and finish then removes
    // this screen.
    intent.setFlags(1073741824);
    intent.addFlags(268435456);
    intent.addFlags(67108864);
    startActivity(intent);
    finish();
  }
  
  protected void onCreate(Bundle savedInstanceState)
  {
    verifySignature();
    
    super.onCreate(savedInstanceState);
    // Any default locale string containing "ja", such as ja_JP, selects the Japanese section and
    // the Japanese button label. Every other locale falls back to "en".
    String lang = Locale.getDefault().toString();
    

    String lang_check = "en";
    if (lang.indexOf("ja") != -1) {
      lang_check = "ja";
    }
    // The layout and view ids are looked up by name at run time, so the host app must supply
    // eula_activity, eula_bt_close and eula_webview.
    setContentView(getResources().getIdentifier("eula_activity", "layout", getPackageName()));
    

    Button bt_app_end = (Button)findViewById(getResources().getIdentifier("eula_bt_close", "id", getPackageName()));
    if (lang_check.indexOf("ja") != -1) {
      bt_app_end.setText("閉じる");
    }
    bt_app_end.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        EulaActivity.this.close();
      }
    });
    WebView mWebView = (WebView)findViewById(getResources().getIdentifier("eula_webview", "id", getPackageName()));
    
    String eula_str = getEulaString(this);
    try
    {
      if ((eula_str != null) && (eula_str != "")) {
        InputStream source = new ByteArrayInputStream(eula_str.getBytes("utf-8"));
        InputStreamReader isr = new InputStreamReader(source, "utf-8");
        BufferedReader br = new BufferedReader(isr);
        

        // Collect the lines after the "eulalang=<lang>" marker up to the closing </HTML>
        StringBuffer sb = new StringBuffer();
        String line = "";
        String find_str = "eulalang=" + lang_check;
        boolean start_get = false;
        for (line = br.readLine(); line != null; line = br.readLine())
        {
          if (start_get)
          {
            sb.append(line + "\n");
            if (line.indexOf("</HTML>") != -1) {
              break;
            }
          }
          // The marker check comes after the append, so the marker line itself is not copied,
          // while the </HTML> line is copied and ends collection. If there is no marker for the
          // language, get_str is empty and the WebView shows a blank page.
          if (line.indexOf(find_str) != -1) {
            start_get = true;
          }
        }
        String get_str = sb.toString();
        
        int version = Build.VERSION.SDK_INT;
        // Above API 10 the HTML is loaded with an explicit UTF-8 charset. On older versions it is
        // first URL-encoded, with '+' turned back into spaces.
        if (version > 10) {
          mWebView.loadData(get_str, "text/html; charset=utf-8", "utf-8");
        } else {
          try
          {
            String replace_str = URLEncoder.encode(get_str, "utf-8").replaceAll("\\+", " ");
            mWebView.loadData(replace_str, "text/html", "utf-8");
          }
          catch (UnsupportedEncodingException e) {}
        }
        if (source != null) {
          source.close();
        }
        if (br != null) {
          br.close();
        }
      }
    }
    catch (Exception e)
    {
      // Any read failure leaves the screen rather than staying on a partial page.
      close();
    }
  }
  
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean rt = false;
    // keyCode 4 is KeyEvent.KEYCODE_BACK; back is consumed and handled like the close button.
    if (keyCode == 4)
    {
      close();
      rt = true;
    }
    else
    {
      rt = super.onKeyDown(keyCode, event);
    }
    return rt;
  }
  
  /**
   * Rethrows any Throwable without declaring it, since the cast to T is erased. This lets a
   * checked exception from getPackageInfo leave verifySignature unwrapped.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
