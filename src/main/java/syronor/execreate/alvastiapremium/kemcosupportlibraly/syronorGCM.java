/*
 * Manages opt-in push registration for a host activity. The constructor loads saved state from the
 * "gcm" preferences, arms or cancels the local reminder alarm, checks Play Services and registers
 * with GCM in the background. startGCMcheck then asks the user on first run, or on later runs
 * retries when the stored and current registration ids disagree or the last request failed.
 * gcm_add and gcm_delete post to a server behind a spinner and save the result. Fields are shared
 * between the UI thread and AsyncTask workers. startGCMcheck does nothing useful until background
 * registration has set bGCM_PLAY_SERVICE_AVAILABILITY.
 */
package syronor.execreate.alvastiapremium.kemcosupportlibraly;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class syronorGCM {
	public static final String TAG = "syronorGCM";

	/**
	 * Static, so it is shared by all instances; "dismiss" closes whichever dialog was shown last.
	 */
	private static ProgressDialog mProgressDialog;

	/**
	 * True until the first-run prompt has been handled; a fresh install loads it as true.
	 */
	private boolean bGCM_FIRST_CHECK;
	public boolean bGCM_OK;
	public boolean bGCM_PLAY_SERVICE_AVAILABILITY;
	private String stGCM_REGID;
	/**
	 * Result codes: 0 success, 1 add request failed, 2 delete request failed, 3 registration
	 * failed before add, 4 stored id missing or different from the current one.
	 */
	private int iGCM_ERROR;
	private int iGCM_AppVersion;

	private GoogleCloudMessaging gcm;
	/**
	 * regid is the id returned by GCM registration; regId is the value passed to gcm.register.
	 */
	private String regid;

	private String stGCM_osVersion;
	private String stGCM_versionName;
	private int iGCM_versionCode;

	private static final String URL_GCM_ADD =
			"https://www.publisher.example/gcm/gcm_add.php";
	private static final String URL_GCM_DELETE =
			"https://www.publisher.example/gcm/gcm_delete.php";
	private Activity me;

	private AlertDialog.Builder firstCheck = null;
	public AlertDialog firstDig;
	private AlertDialog.Builder flagCheck = null;
	public AlertDialog flagDig;

	private String regId;

	private boolean offlineFlag;

	private String setTime;

	/**
	 * DEFAULT_DAY holds the whole three-step schedule, while the other constants hold single
	 * offsets; the constructors build the same three-step list from START_DAY, WEEK_DAY and
	 * MONTH_DAY.
	 */
	public static final String DEFAULT_DAY = "259200000,604800000,2678400000";
	public static final String WEEK_DAY = "604800000";
	public static final String MONTH_DAY = "2678400000";
	public static final String START_DAY = "259200000";

	/**
	 * The default schedule with a caller-chosen offline flag.
	 */
	public syronorGCM(Activity activity,
			String newRegId,
			boolean newOfflineFlag) {
		String timerset = START_DAY + "," + WEEK_DAY + ","
				+ MONTH_DAY;
		init(activity, newRegId, timerset, newOfflineFlag);
	}

	/**
	 * A caller-given schedule, with offline alarms always on.
	 */
	public syronorGCM(Activity activity,
			String newRegId,
			String setTimeArray) {
		init(activity, newRegId, setTimeArray, true);
	}

	public syronorGCM(Activity activity,
			String newRegId) {
		String timerset = START_DAY + "," + WEEK_DAY + ","
				+ MONTH_DAY;
		init(activity, newRegId, timerset, true);
	}

	public syronorGCM(Activity activity,
			String newRegId,
			String setTimeArray,
			boolean newOfflineFlag) {
		init(activity, newRegId, setTimeArray, newOfflineFlag);
	}

	// 初期化
	private void init(Activity activity, String newRegId, String timerset,
			boolean newOfflineFlag) {
		// setTime, offlineFlag and me must be set first, because gcm_load_from_preferences calls
		// almOn or almOff and stores setTime.
		this.setTime = timerset;
		this.offlineFlag = newOfflineFlag;
		this.me = activity;
		this.regId = newRegId;

		// Besides loading fields, this arms or cancels the alarm and resets the alarm counter.
		gcm_load_from_preferences(this.me.getApplicationContext());

		// google playが動かない場合のうく
		bGCM_PLAY_SERVICE_AVAILABILITY = false;
		// Check device for Play Services APK.
		boolean bDeviceCheck = checkPlayServices();

		// Registration starts only when Play Services reports SUCCESS.
		if (bDeviceCheck) {

			get_regid();
		}
	}

	/**
	 * Returns true only on SUCCESS. A user-recoverable error shows a toast, but only while
	 * bGCM_FIRST_CHECK is still true.
	 */
	private boolean checkPlayServices() {
		try {
			int resultCode =
					GooglePlayServicesUtil.isGooglePlayServicesAvailable(me);
			if (resultCode != ConnectionResult.SUCCESS) {
				if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
					if (bGCM_FIRST_CHECK) { // 一度だけ起動

						// Google Playのバージョンが違う
						Resources resource = me.getApplication().getResources();

						int iGCMCheck = resource.getIdentifier("GcmCheckVerError",
								"string",
								me.getPackageName());
						String stGCMCheckMsg = resource.getString(iGCMCheck);
						Toast.makeText(me, stGCMCheckMsg, Toast.LENGTH_LONG).show();

					}
				}
				return false;
			} else { // Google Play準備完了
				return true;
			}
		} catch (Exception e) {
			// Google Playがうまく動かない場合に返す判定.
			return false;
		}
	}

	private void get_regid() {

		try {
			// The AsyncTask is created and executed on the UI thread, as that class requires.
			me.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					new AsyncTask<Void, Void, String>() {

						@Override
						protected String doInBackground(Void... params) {
							String msg = "";
							try {

								if (gcm == null) {
									gcm = GoogleCloudMessaging.getInstance(me);
								}
								// register blocks on the network. On success the availability flag
								// is set; on IOException regid becomes "ERROR", and gcm_add checks
								// for that.
								regid = gcm.register(regId);
								msg = "Device registered, registration ID=" + regid;

								// Google Play準備完了
								bGCM_PLAY_SERVICE_AVAILABILITY = true;
							} catch (IOException ex) {
								msg = "Error :" + ex.getMessage();
								regid = "ERROR";
							}
							return msg;
						}

						@Override
						protected void onPostExecute(String msg) {
						}
					}
							.execute(null, null, null);
				}
			});

		} catch (Exception e) {
			// Google Playがうまく動かない場合に返す判定.
		}
	}

	/**
	 * "show" builds the dialog on the UI thread. "dismiss" runs on the calling thread, which is
	 * the UI thread when it is called from onPostExecute.
	 */
	private void progress_dialog(String state) {

		if (state == "show") {

			me.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					Resources resource = me.getApplication().getResources();

					int iGCMCheck = resource.getIdentifier("GcmCheckNowLoading",
							"string",
							me.getPackageName());
					String stGCMCheckMsg = resource.getString(iGCMCheck);

					mProgressDialog = new ProgressDialog(me);
					mProgressDialog.setTitle(stGCMCheckMsg);
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					// ローディングマークは出したままにする
					mProgressDialog.setIndeterminate(true);
					// 処理が終わるまでキャンセルできないようにする
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();
				}
			});

		} else if (state == "dismiss") {

			mProgressDialog.dismiss();
		}

	}

	// 予約されてるはずのアラーム確認
	public void almCheck() {

	}

	// オフでアラームを削除（オフライン対策時のみ処理）
	public void almOff() {

		// Cancels by an equal PendingIntent, the same one that GcmIntentService schedules.
		if (offlineFlag) {
			AlarmManager am = (AlarmManager) me.getApplication()
					.getSystemService(Context.ALARM_SERVICE);

			am.cancel(getPendingAlm());
		}

	}

	// オンで最初の時間の後にアラームを追加（オフライン対策時のみ処理）
	public void almOn() {

		if (offlineFlag) {

			AlarmManager am = (AlarmManager) me.getApplication()
					.getSystemService(Context.ALARM_SERVICE);

			// 追加する分の時間（最初の要素）を取り出す
			String[] arTimerArr = setTime.split(",", 0);
			// Only the first offset is used; with the default list that is 259200000 ms, or 3
			// days. Later steps are scheduled by GcmIntentService.
			long delay = Long.valueOf(arTimerArr[0]);

			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ delay, getPendingAlm());
		}

	}

	private PendingIntent getPendingAlm() {
		Intent intervalIntent = new Intent(me.getApplication(),
				GcmIntentService.class);
		intervalIntent.putExtra("ALM_STATE", "almstart");
		PendingIntent PIntent = PendingIntent.getService(me.getApplication(), 0,
				intervalIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		return PIntent;
	}

	/**
	 * Records the opt-out and saves it before the network call, so the choice persists even if the
	 * request fails. A failure stores code 2, and the next startGCMcheck then retries the delete,
	 * because bGCM_OK is false and the stored id is still set.
	 */
	public void gcm_delete() {

		if (bGCM_PLAY_SERVICE_AVAILABILITY) {
			bGCM_OK = false;

			gcm_save_in_preferences(me.getApplicationContext());

			// 最初のアラームを削除
			almOff();

			progress_dialog("show");

			me.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					new AsyncTask<Void, Void, String>() {

						@Override
						protected String doInBackground(Void... params) {

							HttpURLConnection hurl = null;
							try {
								URL url = new URL(URL_GCM_DELETE);
								hurl = (HttpURLConnection) url.openConnection();
								hurl.setRequestMethod("POST");
								hurl.setUseCaches(false);
								hurl.setDoInput(true);
								hurl.setDoOutput(true);
								hurl.setConnectTimeout(5 * 1000);
								hurl.setReadTimeout(10 * 1000);
								StringBuilder sbParam = new StringBuilder();

								String paramGCM_REGID_CURRENT = "current_regid";
								String paramGCM_REGID_STORED = "stored_regid";
								String paramGCM_PACKAGE_NAME = "package_name";

								// The body is key=value pairs joined by "&", holding both the
								// current and the stored id.
								sbParam.append(paramGCM_REGID_CURRENT + "=" + regid +
										"&");
								sbParam.append(paramGCM_REGID_STORED + "=" +
										stGCM_REGID + "&");
								sbParam.append(paramGCM_PACKAGE_NAME + "=" +
										me.getPackageName());

								String param = sbParam
										.toString();
								if (param != null) {

									byte[] bytes = param.getBytes("UTF-8");
									try (OutputStream outputStream = hurl.getOutputStream()) {
										outputStream.write(bytes);
									}
								}
								hurl.connect();
								// Any status other than 200, or any exception, records code 2.
								final int status = hurl.getResponseCode();
								if (status == HttpURLConnection.HTTP_OK) {
									iGCM_ERROR = 0;
								} else {
									iGCM_ERROR = 2;
								}

							} catch (Exception e) {

								iGCM_ERROR = 2;
							} finally {
								if (hurl != null) {
									hurl.disconnect();
								}
							}

							return "";

						}

						@Override
						protected void onPostExecute(String msg) {
							// Runs on the UI thread and persists the iGCM_ERROR that the worker
							// set.
							gcm_save_in_preferences(me.getApplicationContext());
							progress_dialog("dismiss");
						}

					}
							.execute(null, null, null);
				}
			});
		}

	}

	/**
	 * Marks the opt-in, collects app and OS versions, arms the first alarm and posts the
	 * registration. Code 0 copies regid into stGCM_REGID, so a later startGCMcheck sees the ids
	 * match.
	 */
	public void gcm_add() {
		if (bGCM_PLAY_SERVICE_AVAILABILITY) {
			bGCM_OK = true;

			gcm_save_in_preferences(me.getApplicationContext());

			PackageManager pm = me.getPackageManager();
			// If the lookup fails, the version fields keep their previous values.
			try {
				PackageInfo pi = pm.getPackageInfo(me.getPackageName(), 0);
				stGCM_versionName = pi.versionName;
				iGCM_versionCode = pi.versionCode;
			} catch (Exception e) {
				; // 何もしない
			}
			stGCM_osVersion = Build.VERSION.RELEASE;

			// 最初のアラームをセット
			almOn();

			progress_dialog("show");

			me.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					new AsyncTask<Void, Void, String>() {

						@Override
						protected String doInBackground(Void... params) {

							// regid holds "ERROR" after a failed registration; in that case
							// nothing is sent and code 3 is saved.
							if (regid == "ERROR") {
								iGCM_ERROR = 3;
							} else {

								HttpURLConnection hurl = null;
								try {
									URL url = new URL(URL_GCM_ADD);
									hurl = (HttpURLConnection) url.openConnection();
									hurl.setRequestMethod("POST");

									hurl.setDoOutput(true);

									hurl.setConnectTimeout(5 * 1000);
									hurl.setReadTimeout(10 * 1000);

									StringBuilder sbParam = new StringBuilder();

									String paramGCM_REGID_CURRENT = "current_regid";
									String paramGCM_REGID_STORED = "stored_regid";
									String paramGCM_PACKAGE_NAME = "package_name";
									String paramGCM_LANG = "locale";
									String paramGCM_VERSION_NAME = "version_name";
									String paramGCM_VERSION_CODE = "version_code";
									String paramGCM_OS_VERSION = "os_version";

									sbParam.append(paramGCM_REGID_CURRENT + "=" +
											regid
											+
											"&");
									sbParam.append(paramGCM_REGID_STORED + "=" +
											stGCM_REGID
											+
											"&");
									sbParam.append(paramGCM_PACKAGE_NAME + "=" +
											me.getPackageName()
											+
											"&");
									sbParam.append(paramGCM_LANG + "=" + Locale
											.getDefault().toString()
											+
											"&");
									sbParam.append(paramGCM_VERSION_NAME + "=" +
											stGCM_versionName
											+
											"&");
									sbParam.append(paramGCM_VERSION_CODE + "=" +
											Integer.toString(
													iGCM_versionCode) +
											"&");
									sbParam.append(paramGCM_OS_VERSION + "=" +
											stGCM_osVersion);

									String param = sbParam
											.toString();
									if (param != null) {
										byte[] bytes = param.getBytes("UTF-8");
										try (OutputStream outputStream = hurl
												.getOutputStream()) {
											outputStream.write(bytes);
										}
									}

									hurl.connect();
									final int status = hurl.getResponseCode();
									// Any status other than 200, or any exception, records code 1.
									if (status == HttpURLConnection.HTTP_OK) {
										iGCM_ERROR = 0;
									} else {
										iGCM_ERROR = 1;
									}

								} catch (Exception e) {

									iGCM_ERROR = 1;
								} finally {
									if (hurl != null) {
										hurl.disconnect();
									}
								}

								// The stored id changes only after a 200 response.
								if (iGCM_ERROR == 0) {
									stGCM_REGID = regid;
								}

							}

							return "";

						}

						@Override
						protected void onPostExecute(String msg) {
							gcm_save_in_preferences(me.getApplicationContext());
							progress_dialog("dismiss");
						}

					}
							.execute(null, null, null);
				}
			});

		}

	}

	/**
	 * Writes the fields synchronously with commit. The alarm counter and schedule are not written
	 * here.
	 */
	public void gcm_save_in_preferences(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(
				"gcm", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();

		edit.putBoolean("gcm_first_check", bGCM_FIRST_CHECK);
		edit.putBoolean("gcm_ok", bGCM_OK);
		edit.putString("gcm_regid", stGCM_REGID);
		edit.putInt("gcm_error", iGCM_ERROR);
		edit.putInt("gcm_appversion", iGCM_AppVersion);
		edit.commit();

	}

	/**
	 * Defaults for a fresh install: first check true, opted out, no stored id, code 0. Loading
	 * also arms or cancels the alarm, and it resets gcm_daycnt to 0 and stores setTime, so
	 * GcmIntentService restarts the schedule from its first step.
	 */
	public void gcm_load_from_preferences(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(
				"gcm", Context.MODE_PRIVATE);

		bGCM_FIRST_CHECK = prefs.getBoolean("gcm_first_check", true);
		bGCM_OK = prefs.getBoolean("gcm_ok", false);
		stGCM_REGID = prefs.getString("gcm_regid", null);
		iGCM_ERROR = prefs.getInt("gcm_error", 0);
		iGCM_AppVersion = prefs.getInt("gcm_appversion", -1);

		// Editorうぃ取得
		SharedPreferences.Editor edit = prefs.edit();
		// アラームを起動orキャンセル
		if (bGCM_OK) {
			almOn();
		} else {
			almOff();
		}

		edit.putInt("gcm_daycnt", 0);
		edit.putString("gcm_timerset", setTime);

		edit.commit();

	}

	/**
	 * On first run it shows a yes/no prompt that leads to gcm_add or gcm_delete. On later runs,
	 * code 4 is set when the stored id is null or differs from regid, and any nonzero code
	 * triggers a retry. For example, code 1 from a failed add with bGCM_OK true calls gcm_add
	 * again.
	 */
	public void startGCMcheck() {

		if (bGCM_PLAY_SERVICE_AVAILABILITY) {
			Resources resource = me.getApplication().getResources();

			int iGCMCheckTitle = resource.getIdentifier("startGcmCheckDigTitle",
					"string", me.getPackageName());
			int iGCMCheck = resource.getIdentifier("startGcmCheckDigMessage",
					"string", me.getPackageName());
			String stTitle = resource.getString(iGCMCheckTitle);
			String stMessage = resource.getString(iGCMCheck);

			int iYes = resource.getIdentifier("startGcmCheckDigYes",
					"string", me.getPackageName());
			int iNo = resource.getIdentifier("startGcmCheckDigNo",
					"string", me.getPackageName());

			String stYes = resource.getString(iYes);
			String stNo = resource.getString(iNo);

			if (bGCM_FIRST_CHECK) {
				// Cleared before the prompt is shown, so a second call takes the later-run branch.
				// The flag is saved only when gcm_add or gcm_delete saves.
				bGCM_FIRST_CHECK = false;

				firstCheck = new AlertDialog.Builder(me)
						.setTitle(stTitle).setMessage(stMessage)
						.setPositiveButton(stYes,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										bGCM_FIRST_CHECK = false;
										bGCM_OK = true;

										gcm_add();
									}
								})

						.setNegativeButton(stNo,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										bGCM_FIRST_CHECK = false;
										bGCM_OK = false;

										gcm_delete();
									}
								});

				// The builder is made on the calling thread, but the dialog is created and shown
				// on the UI thread.
				me.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						if (firstCheck != null) {
							firstDig = null;
							firstDig = firstCheck.create();
							firstDig.show();
						}
					}

				});

			} else { // ２回目以降
				if (stGCM_REGID == null) {
					iGCM_ERROR = 4;
				} else {
					if (!stGCM_REGID.equals(regid)) {
						iGCM_ERROR = 4;
					}
				}

					if (iGCM_ERROR > 0) {
						if (bGCM_OK) { // ＯＮならなら再登録
							gcm_add();
						} else { // ＯＦＦなのに変だから登録抹消
							// Without a stored id there is nothing to remove on the server.
							if (stGCM_REGID != null) {
								gcm_delete();
							}
						}
					}

			}
		} else {
			// GCMが使えない場合は動かない
			if (bGCM_FIRST_CHECK == true) {
				// When Play Services is unusable on the first check, the user is recorded as opted
				// out, so the prompt is skipped on later runs.
				bGCM_FIRST_CHECK = false;
				bGCM_OK = false;
				gcm_save_in_preferences(me.getApplicationContext());
			}
		}

	}
}
