/*
 * Keeps the EULA text and version in the SYRONOR_EULA preferences and flags when a newer one
 * arrives. The constructor first copies in the bundled asset when nothing is stored or the asset's
 * version is higher. It then starts a background request whose response, if any, overwrites the
 * stored text. Both paths set EULA_VERUP_FLAG, which EulaUpCheck reads and EulaUpCheckOK clears.
 */
package syronor.support.kemcoeulalib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public class syronorEulaClass
{
  private static final String KEY = "SYRONOR_EULA";
  private static final String CHECK = "EULA_VERUP_FLAG";
  private static final String VER = "EULA_VER";
  private static final String EULA = "EULA_STRING";
  private Activity _this;
  private SharedPreferences save;
  private String pacname = "";
  private static final String EULA_CHACK = "https://eula.vendor.example/eula/get_eula.php?";
  private String ver = "";
  
  public syronorEulaClass(Activity act)
  {
    _this = act;
    save = _this.getSharedPreferences("SYRONOR_EULA", 0);
    ver = save.getString("EULA_VER", "0");
    String eula_str = "";String in_ver = "0";
    try
    {
      InputStream in = act.getAssets().open("syronor_eula.htm");
      
      // The first line is "eulaver=<version>", the rest is the EULA body
      BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
      for (String s = br.readLine(); s != null; s = br.readLine()) {
        // While in_ver is still "0", the line is treated as the first line, and the "eulaver="
        // prefix is cut by length alone. A first line shorter than the prefix throws; the catch
        // then ends reading with in_ver still "0".
        if (in_ver.equals("0")) {
          in_ver = s.substring("eulaver=".length());
        } else {
          eula_str = eula_str + s + "\n";
        }
      }
      if (in != null) {
        in.close();
      }
      if (br != null) {
        br.close();
      }
    }
    catch (Exception e) {}
    // A stored "0" means nothing is saved yet, so the asset is always copied; otherwise the asset
    // is copied only when its number is higher. For example, stored "3" and an asset line
    // "eulaver=5" store "5". Both values must parse as integers, or NumberFormatException leaves
    // the constructor.
    if ((ver.equals("0")) || (Integer.parseInt(ver) < Integer.parseInt(in_ver)))
    {
      ver = in_ver;
      SharedPreferences.Editor edit = save.edit();
      edit.putString("EULA_VER", ver);
      edit.putString("EULA_STRING", eula_str);
      edit.putBoolean("EULA_VERUP_FLAG", true);
      edit.commit();
    }
    pacname = act.getPackageName();
    // AsyncTask.execute must run on the main thread, so it is posted there in case the constructor
    // is called elsewhere.
    act.runOnUiThread(new Runnable()
    {
      public void run()
      {
        new AsyncTask<Void, Void, String>()
        {
          protected String doInBackground(Void... params)
          {
            String strURL = "https://eula.vendor.example/eula/get_eula.php?eula_ver=" + ver + "&lang=all&pname=" + pacname;
            HttpURLConnection huc = null;
            try
            {
              URL url = new URL(strURL);
              huc = (HttpURLConnection)url.openConnection();
              huc.setUseCaches(false);
              huc.setConnectTimeout(5000);
              huc.setReadTimeout(10000);
              // Only a 200 response is read. Timeouts (5 s to connect, 10 s to read) and any other
              // error are swallowed, leaving the saved EULA unchanged.
              if (huc.getResponseCode() == 200)
              {
                BufferedReader Buffer = new BufferedReader(new InputStreamReader(huc.getInputStream()));
                String line = "";
                String ver_str = "";
                String eula_str = new String();
                for (line = Buffer.readLine(); line != null; line = Buffer.readLine())
                {
                  if (ver_str.equals("")) {
                    ver_str = line;
                  } else {
                    eula_str = eula_str + line + "\n";
                  }
                }
                Buffer.close();
                // Any non-empty body is saved and flagged without being compared to the current
                // version. Its first line must start with the eulaver= prefix.
                if ((!ver_str.equals("")) && (save != null))
                {
                  String in_ver = ver_str.substring("eulaver=".length());
                  SharedPreferences.Editor editor = save.edit();
                  editor.putString("EULA_VER", in_ver);
                  editor.putString("EULA_STRING", eula_str);
                  editor.putBoolean("EULA_VERUP_FLAG", true);
                  editor.commit();
                }
              }
            }
            catch (ProtocolException e) {}
            catch (Exception e) {}
            finally
            {
              if (huc != null) {
                huc.disconnect();
              }
            }
            return null;
          }
          
          // Nothing runs afterwards on the main thread; screens see new text only when they next
          // read the preferences.
          protected void onPostExecute(String data) {}
        }.execute(new Void[] { (Void)null, (Void)null, (Void)null });
      }
    });
  }
  
  /**
   * Re-reads preferences on each call, so it sees a download that finished after construction.
   */
  public boolean EulaUpCheck()
  {
    boolean rt = false;
    if (_this != null)
    {
      SharedPreferences save = _this.getSharedPreferences("SYRONOR_EULA", 0);
      rt = save.getBoolean("EULA_VERUP_FLAG", false);
    }
    return rt;
  }
  
  public void EulaUpCheckOK()
  {
    if (_this != null)
    {
      SharedPreferences save = _this.getSharedPreferences("SYRONOR_EULA", 0);
      SharedPreferences.Editor edit = save.edit();
      edit.putBoolean("EULA_VERUP_FLAG", false);
      edit.commit();
    }
  }
  
  /**
   * Both a missing version and "0" come back as "".
   */
  public String EulaVerCheck()
  {
    String rt = "";
    if (_this != null)
    {
      SharedPreferences save = _this.getSharedPreferences("SYRONOR_EULA", 0);
      rt = save.getString("EULA_VER", "0");
      if (rt.equals("0")) {
        rt = "";
      }
    }
    return rt;
  }
}
