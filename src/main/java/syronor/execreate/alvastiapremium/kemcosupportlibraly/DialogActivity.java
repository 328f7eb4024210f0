/*
 * Shows a launch prompt whose title and message come from the TITLE and MESSAGE extras of the
 * starting intent, after first checking the app's signing certificate. The activity to launch is
 * looked up by class name under the manifest meta-data key PlayMainActivity. The positive button
 * starts that activity in a new task with clear-top, and both buttons and a cancel finish this
 * activity. Any exception while building the dialog is swallowed, which leaves this activity open
 * with no dialog.
 */
package syronor.execreate.alvastiapremium.kemcosupportlibraly;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class DialogActivity extends Activity {
	private Class<?> clazz;
	Intent intent;
	String title;
	String message;

	// 署名が一致しない場合はプロセスを終了する
	private void verifySignature() {

		try {
			PackageInfo packageInfo;

			packageInfo = getPackageManager().getPackageInfo(
					this.getPackageName(), PackageManager.GET_SIGNATURES);

			if (1961694519 == packageInfo.signatures[0].hashCode()) {
				return;

			}
			android.os.Process.killProcess(android.os.Process.myPid());
			// If the process is still alive after killProcess, this division throws
			// ArithmeticException, which the catch below rethrows.
			int zero = 0 / 0;
		} catch (Throwable e) {
			// sneakyThrow rethrows checked exceptions from getPackageInfo as they are, so onCreate
			// needs no throws clause.
			throw sneakyThrow(e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so a mismatch ends the process before any UI is set up.
		verifySignature();

		super.onCreate(savedInstanceState);

		try { // エラーチェックをしないとクラッシュしたダイアログがでる

			// CLASSリフレクション
			ApplicationInfo ai;
			ai = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;

			// Passing false loads the class without running its static initializers. A missing
			// meta-data entry makes this throw, and the outer catch swallows that.
			clazz = Class.forName(bundle.getString("PlayMainActivity"), false,
					getClassLoader());

			intent = getIntent();

			this.title = intent.getStringExtra("TITLE");
			this.message = intent.getStringExtra("MESSAGE");

			// パッケージ名によってアイコンを変える
			String stIconName;
			// Package names containing "sugotoku" use a different drawable name for the dialog
			// icon.
			if (getPackageName().indexOf("sugotoku") != -1) {
				stIconName = "icd_app_sugo_s";
			} else {
				stIconName = "app_icon";
			}

			int iIconID = getResources().getIdentifier(stIconName, "drawable",
					getPackageName());

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setIcon(iIconID);
			builder.setPositiveButton("起動", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// cancel() also fires the OnCancelListener set below, which calls finish as
					// well.
					dialog.cancel();

					// タップ時の動作を追加
					// MainActivityを起動
					if (clazz != null) {

						Intent activityintent = new Intent(
								getApplicationContext(), (Class<?>) clazz);
						activityintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(activityintent);

					}

					// プログラムの終了
					finish();

				}
			});
			builder.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// プログラムの終了
					finish();
				}
			});
			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// プログラムの終了
					finish();

				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} catch (Exception e) {
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
		throw (T) e;
	}
}
