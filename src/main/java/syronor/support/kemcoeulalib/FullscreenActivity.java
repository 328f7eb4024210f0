/*
 * A full-screen landscape test screen for the EULA library, with two buttons and a red label
 * showing the saved EULA version. The button tagged "0" creates a syronorEulaClass once, which
 * loads the bundled EULA and starts the download. The button tagged "1" opens an agreement dialog,
 * but only when that object exists and reports a pending update. Agreeing clears the update flag,
 * and the neutral button opens EulaActivity with this activity as the screen to return to.
 */
package syronor.support.kemcoeulalib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FullscreenActivity
  extends Activity
  implements View.OnClickListener
{
  private syronorEulaClass kec = null;
  private TextView text1;
  private Activity _this;
  private LinearLayout layout_view;
  private final int WC = -2;
  private final int FP = -1;
  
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
      throw FullscreenActivity.<RuntimeException>sneakyThrow(t);
    }
  }
  
  /**
   * onClick parses each button's tag as an int to choose its action, so tags must stay numeric
   * strings. The -2 values make the button wrap its content.
   */
  private Button MakeButton(String name, String tag)
  {
    Button button = new Button(this);
    button.setText(name);
    button.setTag(tag);
    button.setOnClickListener(this);
    button.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
    return button;
  }
  
  private TextView MakeText(String v_str)
  {
    TextView r_text = new TextView(this);
    r_text.setText(v_str);
    return r_text;
  }
  
  private void main_layout()
  {
    layout_view = new LinearLayout(this);
    layout_view.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
    // -1 is opaque white and orientation 1 is vertical; the label colour -65536 is opaque red.
    layout_view.setBackgroundColor(-1);
    layout_view.setOrientation(1);
    setContentView(layout_view);
    
    layout_view.addView(MakeButton("EULA取得", "0"));
    layout_view.addView(MakeButton("EULA表示", "1"));
    text1 = MakeText(EulaActivity.getEulaVer(this));
    text1.setTextColor(-65536);
    layout_view.addView(text1);
  }
  
  private void openDialog()
  {
    // Pressing "1" does nothing unless button "0" has created kec and the stored update flag is
    // set.
    if ((kec != null) && (kec.EulaUpCheck()))
    {
      AlertDialog.Builder ad = new AlertDialog.Builder(this);
      ad.setTitle("EULA Sample");
      ad.setMessage("EULAを確認して「同意する」を選択してください。");
      ad.setPositiveButton("同意する", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          if (kec != null) {
            kec.EulaUpCheckOK();
          }
        }
      });
      ad.setNegativeButton("同意しない", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which) {}
      });
      ad.setNeutralButton("EULAをチェックする", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          // _this is used because inside the listener, "this" is the anonymous listener, not the
          // activity.
          EulaActivity.showEula(_this);
        }
      });
      ad.create().show();
    }
  }
  
  public void onClick(View view)
  {
    switch (Integer.parseInt((String)view.getTag()))
    {
    // Repeated presses keep the first instance, so the asset check and server request run once per
    // activity instance.
    case 0: 
      if (kec == null) {
        kec = new syronorEulaClass(this);
      }
      break;
    case 1: 
      openDialog();
    }
  }
  
  protected void onCreate(Bundle savedInstanceState)
  {
    verifySignature();
    super.onCreate(savedInstanceState);
    
    // Orientation 0 is landscape. Feature 1 is FEATURE_NO_TITLE and must be requested before
    // setContentView in main_layout. Flag 2048 (FORCE_NOT_FULLSCREEN) is cleared and 1024
    // (FULLSCREEN) is set, and format -3 is PixelFormat.TRANSLUCENT.
    setRequestedOrientation(0);
    requestWindowFeature(1);
    getWindow().clearFlags(2048);
    getWindow().addFlags(1024);
    getWindow().setFormat(-3);
    
    _this = this;
    
    main_layout();
  }
  
  public void onDestroy()
  {
    super.onDestroy();
  }
  
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean rt = false;
    // Back opens a confirm dialog and is always consumed. Every other key returns false without
    // reaching super.
    if (keyCode == 4)
    {
      new AlertDialog.Builder(this).setMessage("終了しますか？").setPositiveButton("Yes", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          finish();
        }
      }).setNegativeButton("No", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which) {}
      }).show();
      rt = true;
    }
    return rt;
  }
  
  protected void onPause()
  {
    super.onPause();
  }
  
  protected void onResume()
  {
    super.onResume();
  }
  
  public void textUp()
  {
    if (text1 != null) {
      text1.setText(EulaActivity.getEulaVer(this));
    }
  }
  
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
