/*
 * Registers this device for remote push through Google's InstanceID, keeps the player's push
 * settings in step with a push server, and schedules local notifications through AlarmManager or
 * JobScheduler. The session layer drives it through the IRequest hooks. onCreatedSession installs
 * an initialize listener and runs initialize, init and gcmRegister, and a successful registration
 * then sends device info through updatePush, migratePush and updatePushInfo. Shared state lives in
 * the singleton: pushUrl and registrationId, which every server request checks first, plus
 * language and isForceUpdate, which decide whether device info is sent again. Allow settings are
 * stored through PushDataManager as integer codes of 1000000 plus three 0/1 digits for notice,
 * game and night notice.
 */
package com.zalvovan.push.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.zalvovan.Log;
import com.zalvovan.Push.AllowPushNotification;
import com.zalvovan.Push.GetAllowPushNotificationListener;
import com.zalvovan.Push.GetUsePushNotificationListListener;
import com.zalvovan.Push.GetWorldsAllowPushNotificationListener;
import com.zalvovan.Push.SendPushNotificationListener;
import com.zalvovan.Push.SetAllowPushNotificationListener;
import com.zalvovan.Push.SetUsePushNotificationListener;
import com.zalvovan.Push.SetWorldsAllowPushNotificationListener;
import com.zalvovan.Push.UsePush;
import com.zalvovan.Push.WorldAllowPushNotification;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.network.HttpAsyncTask.HttpAsyncTaskListener;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.push.LocalPushJobService;
import com.zalvovan.push.LocalPushService;
import com.zalvovan.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the session hooks and onConfigurationChanged do work here. The activity lifecycle, result
 * and permission hooks required by IRequest are left empty.
 */
public class PushImpl implements IRequest {

	public static final String TAG = "ZalvovanS.Push";

	/**
	 * Sent to the push server as operateType. updatePushInfo also uses it to decide whether a
	 * world's local allow flag must be created ("U") or marked -1 ("D").
	 */
	static final String NM_PUSH_OPERATE_TYPE_UPDATE = "U";
	static final String NM_PUSH_OPERATE_TYPE_DELETE = "D";

	private String senderId;
	private String pushUrl;
	private String registrationId;
	/**
	 * When true, updatePushInfo posts even if the info fingerprint and the world flag state match
	 * what is already stored.
	 */
	private boolean isForceUpdate = false;
	/**
	 * Only stored and returned in this class.
	 */
	private boolean isUsePushUi = true;
	/**
	 * Set by onCreatedSession and set back to null after a successful registration, so the success
	 * callback fires once. A later initialize call without a new listener only logs.
	 */
	private InitializeListener initializeListener;
	/**
	 * setIgnoreTime keeps these in 0..24. They are only stored and returned in this class.
	 */
	private int ignoreStartHour = 0;
	private int ignoreEndHour = 0;

	/**
	 * Equals the allow code with all three digits 0, which is what generateAllowCode returns when
	 * notice, game and night notice are all OFF.
	 */
	private static final int PUSH_CONFIG_OFF = 1000000;

	/**
	 * Locale string captured by the last updatePushInfo that passed validation. It is null before
	 * that and after onInitializedSession, and onConfigurationChanged ignores changes while it is
	 * null.
	 */
	private String language = null;

	/**
	 * Set only on API 26 and above. It is the service for jobs built in
	 * setLocalNotificationWithJobScheduler, which itself requires API O.
	 */
	private ComponentName mServiceComponent;

	/**
	 * Reads the job service class name from the manifest meta-data key. It falls back to
	 * LocalPushJobService when the value is empty or the class cannot be loaded. It runs once,
	 * when PushImplHolder is first initialized.
	 */
	private PushImpl() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			Context context = ActivityManager.getInstance().getApplicationContext();
			String pushCustom = Utils.getMetaDataString(context, "net.zalvovan.local.push.custom.jobservice");
			if (TextUtils.isEmpty(pushCustom)) {
				mServiceComponent = new ComponentName(context, LocalPushJobService.class);
			} else {
				try {
					mServiceComponent = new ComponentName(context, Class.forName(pushCustom));
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					Log.e(TAG, "set Zalvovan LocalPushService");
					mServiceComponent = new ComponentName(context, LocalPushJobService.class);
				}
			}
		}
	}

	/**
	 * The holder's static field is created on the first call. JVM class initialization guarantees
	 * a single instance even when the first calls are concurrent.
	 */
	public static PushImpl getInstance() {
		return PushImplHolder.instance;
	}

	private static class PushImplHolder {
		static final PushImpl instance = new PushImpl();
	}

	/**
	 * Called after a successful registration so that a repeated gcmRegister does not report
	 * success to the session listener twice.
	 */
	public void setDefaultInitializeListener() {
		this.initializeListener = null;
	}

	public InitializeListener getInitializeListener() {
		return initializeListener;
	}

	/**
	 * The listener must be assigned before initialize, because initialize stops without doing
	 * anything when initializeListener is null. Only a successful initialization leads to an "U"
	 * device update.
	 */
	@Override
	public void onCreatedSession() {
		Log.d(TAG, "Push initialize");
		final Context context = ActivityManager.getInstance().getApplicationContext();
		this.initializeListener = new InitializeListener() {

			@Override
			public void onInitialized(Result result) {
				if (result.isSuccess()) {
					updatePush(context, NM_PUSH_OPERATE_TYPE_UPDATE);
				}
			}
		};

		this.initialize(context);
	}

	/**
	 * Clearing language means a configuration change cannot trigger an update until updatePushInfo
	 * has run again in this session.
	 */
	@Override
	public void onInitializedSession() {
		this.language = null;
	}

	@Override
	public void onSignedSession() {
		// Sends device info, then stores the session's customizedPush URL for later reads of the
		// NM_PUSH_CUSTOM preferences.
		updatePush(ActivityManager.getInstance().getApplicationContext(), NM_PUSH_OPERATE_TYPE_UPDATE);
		savePushCustomized();
	}

	// session update types that need the push information refreshed
	@Override
	public void onUpdatedSession(int type) {
		// Types 1, 3 and 4 each trigger the same "U" update. Any other type does nothing.
		if(type == 3) {
			updatePush(ActivityManager.getInstance().getApplicationContext(), NM_PUSH_OPERATE_TYPE_UPDATE);
		} else if(type == 4) {
			updatePush(ActivityManager.getInstance().getApplicationContext(), NM_PUSH_OPERATE_TYPE_UPDATE);
		} else if((type == 1)) {
			updatePush(ActivityManager.getInstance().getApplicationContext(), NM_PUSH_OPERATE_TYPE_UPDATE);
		}
	}

	/**
	 * Only type 2 with a "worldID" entry acts, sending a "D" operation for that world. The options
	 * map must be non-null, and the value is cast to String.
	 */
	public void onUpdateSession(int type, Map<String, Object> options) {
		if (type == 2 && options.containsKey("worldID")) {
			String worldID = (String)options.get("worldID");
			updatePush(ActivityManager.getInstance().getApplicationContext(), NM_PUSH_OPERATE_TYPE_DELETE, worldID);
		}
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A null language means no push info has been built since the session was initialized, so
		// there is nothing to compare against.
		if(this.language == null) {
			return;
		}

		String deviceLanguage = Locale.getDefault().toString();
		// For example, if push info was sent with "en_US" and the device now reports "ko_KR", the
		// strings differ and device info is sent again with the new Locale field.
		if(this.language.equals(deviceLanguage) == false) {
			updatePush(ActivityManager.getInstance().getApplicationContext(), NM_PUSH_OPERATE_TYPE_UPDATE);
		}
	}

	/**
	 * Each failed precondition reports a Result to initializeListener and stops, in this order:
	 * application info, senderId, pushUrl, Play services. initialize has already checked that the
	 * listener is non-null, so these calls do not test it again.
	 */
	private void init(Context context) {
		ApplicationInfo appInfo = null;
		try {
			appInfo = context.getApplicationContext().getPackageManager()
					.getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if(appInfo == null) {
			Log.e(TAG, "applicationInfo is null");
			Result result = new Result(65537, "applicationInfo is null");
			this.initializeListener.onInitialized(result);
			return;
		}

		// senderId is read from the "google_app_id" string resource only when it is still empty,
		// so a value found once is kept for later initialize calls.
		if (TextUtils.isEmpty(this.senderId)) {
			this.senderId = context.getString(Utils.getResourceId(context, "string", "google_app_id"));
			if (TextUtils.isEmpty(this.senderId)) {
				StringBuffer errorString = new StringBuffer();
				errorString.append("senderId is null\n");
				errorString.append("please check your strings.xml\n");
				errorString.append("<string ");
				errorString.append("name=\"google_app_id\">");
				Log.e(TAG, errorString.toString());
				Log.e(TAG, "Initialize failure - senderId is null");
				initializeListener.onInitialized(new Result(65537, "Initialize failure - senderId is null"));
				return;
			}
		}
		// pushUrl is re-read from the session on every init. isExistPushUrl depends on it for all
		// later server calls.
		this.pushUrl = SessionImpl.getInstance().getUrl("pushUrl");

		if(TextUtils.isEmpty(this.pushUrl)) {
			Log.e(TAG, "push_url is null");
			this.initializeListener.onInitialized(new Result(65537, "push_url is null"));
			return;
		}

		if(!checkPlayServices(context)) {
			Log.e(TAG, "Initialize failure - google play service is wrong");
			Result result = new Result(196611,
					"Initialize failure - google play service is wrong");
			this.initializeListener.onInitialized(result);
			return;
		}

		// Reached only when every check above passed.
		gcmRegister(context);
	}

	/**
	 * Copies the session's customizedPush URL into the private NM_PUSH_CUSTOM preferences. commit
	 * writes synchronously before returning.
	 */
	private void savePushCustomized() {
		Context context = ActivityManager.getInstance().getApplicationContext();
		String customizedPush = SessionImpl.getInstance().getUrl("customizedPush");
		SharedPreferences pref = context.getSharedPreferences("NM_PUSH_CUSTOM", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("customizedPush", customizedPush);
		editor.commit();
	}

	/**
	 * check google play service
	 */
	private boolean checkPlayServices(Context context) {
		// Three checks run in order: a null context, the Plus class missing according to
		// Utils.containsClass, and a GoogleApiAvailability result other than SUCCESS. Any one of
		// them returns false after logging.
		if(context == null) {
			Log.w(TAG, "context is null");
			return false;
		}

		if(!Utils.containsClass("com.google.android.gms.plus.Plus")) {
			Log.w(TAG, "google play service not included");
			return false;
		}

		int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
		if(resultCode != ConnectionResult.SUCCESS) {
			Log.w(TAG, GoogleApiAvailability.getInstance().getErrorString(resultCode));
			return false;
		}

		return true;
	}

	/**
	 * A stored registration id skips the network. Success is then reported synchronously on the
	 * caller's thread, and the listener is cleared.
	 */
	private void gcmRegister(Context context) {
		this.registrationId = new PushDataManager(context).loadRegistrationId();

		if(TextUtils.isEmpty(this.registrationId)) {
			gcmRegisterInBackground(context);
		} else {
			if(this.initializeListener != null) {
				this.initializeListener.onInitialized(new Result(0, "Success"));
			}
			setDefaultInitializeListener();
		}
	}

	/**
	 * The Runnable is posted to the main looper so the AsyncTask is created and executed from the
	 * main thread. The blocking token fetch runs on its background thread, and initializeListener
	 * is called from that background thread.
	 */
	private void gcmRegisterInBackground(final Context context) {
		Log.i(TAG, "gcm register in background");

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						// senderId is a field read at run time, so this guards against it being
						// unset when the posted task runs.
						if(senderId == null) {
							Log.e(TAG, "SenderId is null");
							if(initializeListener != null) {
								initializeListener.onInitialized(new Result(65537, "SenderId is null"));
							}
							return null;
						}

						try {
							InstanceID instanceID = InstanceID.getInstance(context);
							// getToken blocks while it talks to Google's servers, which is why it
							// runs in doInBackground.
							registrationId = instanceID.getToken(senderId, "GCM", null);
							Log.i(TAG, "registrationId: " + registrationId);

							// Persisting the token lets the next gcmRegister take the synchronous
							// branch without a network call.
							new PushDataManager(context).saveRegistrationId(registrationId);

							if(initializeListener != null) {
								initializeListener.onInitialized(new Result(0, "Success"));
							}
							// The listener is cleared only on success. After an IOException it
							// stays set, so a later initialize reports to it again.
							setDefaultInitializeListener();
						} catch (IOException e) {
							e.printStackTrace();
							Log.e(TAG, "exception occured");
							if(initializeListener != null) {
								initializeListener.onInitialized(new Result(65537, "exception occured"));
							}
						}

						return null;
					}
				}.execute(null, null, null);
			}
		});
	}

	/**
	 * Collects every missing permission into one log message. INTERNET, ACCESS_NETWORK_STATE,
	 * WAKE_LOCK and c2dm RECEIVE set granted to false when missing.
	 */
	private boolean checkPermission(Context context) {
		boolean granted = true;
		StringBuffer errorString = new StringBuffer();
		errorString.append("You are not setting uses-permission\n");
		errorString.append("please check your AndroidManifest.xml\n");

		if (!(Utils.checkPermission(context, "android.permission.ACCESS_NETWORK_STATE"))) {
			granted = false;
			errorString.append("<uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\" />\n");
		}

		if (!(Utils.checkPermission(context, "android.permission.INTERNET"))) {
			granted = false;
			errorString.append("<uses-permission android:name=\"android.permission.INTERNET\" />\n");
		}

		if (!(Utils.checkPermission(context, "android.permission.WAKE_LOCK"))) {
			granted = false;
			errorString.append("<uses-permission android:name=\"android.permission.WAKE_LOCK\" />\n");
		}

		// A missing SYSTEM_ALERT_WINDOW is added to the message but leaves granted unchanged, so
		// it appears in the log only when a required permission is also missing.
		if (!(Utils.checkPermission(context, "android.permission.SYSTEM_ALERT_WINDOW"))) {
			errorString.append("<uses-permission android:name=\"android.permission.SYSTEM_ALERT_WINDOW\" />\n");
		}

		if (!(Utils.checkPermission(context, "com.google.android.c2dm.permission.RECEIVE"))) {
			granted = false;
			errorString.append("<uses-permission android:name=\"com.google.android.c2dm.permission.RECEIVE\" />\n");
		}

		if(!granted) {
			Log.e(TAG, errorString.toString());
		}

		return granted;
	}

	/**
	 * initialize push library
	 * @param context Context (activity or application)
	 */
	public void initialize(Context context) {
		// Checks run in order: null context, null listener, permissions, then init. A null
		// listener is only logged, because there is nothing to report the failure to.
		if (context == null) {
			Log.e(TAG, "Context is null");
			if (this.initializeListener != null) {
				Result result = new Result(196610,
						"Context is null");
				this.initializeListener.onInitialized(result);
			}
		} else if (this.initializeListener == null) {
			Log.e(TAG, "initializeListener is null");
		} else if (!checkPermission(context)) {
			Log.e(TAG, "Permission is required");
			if (this.initializeListener != null) {
				Result result = new Result(196612,
						"Permission is required");
				this.initializeListener.onInitialized(result);
			}
		} else {
			init(context);
		}
	}

	/**
	 * Resolves the device key from the Android ID, falling back to the session's device key. User
	 * key and game token are captured now. migratePush runs first so the locally stored allow flag
	 * exists before it is read and sent. The outcome is only logged.
	 */
	private void updatePush(Context context, String operateType) {
		if(com.zalvovan.Configuration.getUsePush() == false) {
			Log.v(TAG, "try to updatePush. but usePush is false");
			return;
		}

		String deviceKey = Utils.getAndroidID(context);
		if(TextUtils.isEmpty(deviceKey)) {
			Log.w(TAG, "updatePush. AndroidID is null");
			deviceKey = SessionImpl.getInstance().getDeviceKey();
		}
		final String userKey = SessionImpl.getInstance().getPlayerID();
		final String gameToken = SessionImpl.getInstance().getGameToken();
		final Context applicationContext = context;
		final String updatePushDeviceKey = deviceKey;

		// The allow flag is loaded inside the callback, after a possible migration has saved the
		// server's settings for this player.
		this.migratePush(new MigratePushListener() {
			@Override
			public void onMigrated() {
				int allowPushFlag = new PushDataManager(applicationContext).loadPushAllowFlag(userKey);

				updatePushInfo(applicationContext, userKey, allowPushFlag, updatePushDeviceKey, gameToken, operateType, new UpdatePushListener() {
					@Override
					public void onUpdated(Result result) {
						Log.v(TAG, "updatePushInfo " + result);
					}
				});
			}
		});
	}

	/**
	 * Same flow as the two-argument form, but passes worldID to the updatePushInfo overload that
	 * takes an explicit world. onUpdateSession uses it to send "D" for a world.
	 */
	private void updatePush(Context context, String operateType, String worldID) {
		if(com.zalvovan.Configuration.getUsePush() == false) {
			Log.v(TAG, "try to updatePush. but usePush is false");
			return;
		}

		String deviceKey = Utils.getAndroidID(context);
		if(TextUtils.isEmpty(deviceKey)) {
			Log.w(TAG, "updatePush. AndroidID is null");
			deviceKey = SessionImpl.getInstance().getDeviceKey();
		}
		final String userKey = SessionImpl.getInstance().getPlayerID();
		final String gameToken = SessionImpl.getInstance().getGameToken();
		final Context applicationContext = context;
		final String updatePushDeviceKey = deviceKey;

		this.migratePush(new MigratePushListener() {
			@Override
			public void onMigrated() {
				int allowPushFlag = new PushDataManager(applicationContext).loadPushAllowFlag(userKey);

				updatePushInfo(applicationContext, userKey, allowPushFlag, updatePushDeviceKey, gameToken, operateType, worldID, new UpdatePushListener() {
					@Override
					public void onUpdated(Result result) {
						Log.v(TAG, "updatePushInfo " + result);
					}
				});
			}
		});
	}

	/**
	 * A null listener is ignored. With a current activity the callback is posted to its UI thread.
	 * Without one it runs synchronously on the calling thread.
	 */
	private void responseOnUpdate(final UpdatePushListener listener, final Result result) {
		if(listener == null) {
			return;
		}

        Activity activity = ActivityManager.getInstance().getActivity();
        if(activity == null) {
            Log.e(TAG, "activity is null");
            listener.onUpdated(result);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onUpdated(result);
            }
        });
	}

	/**
	 * request update allow push
	 * @param context Context (activity or application)
	 * @param userKey current user key (nmssoid, player id)
	 * @param notice allow push notification
	 * @param game allow push game
	 * @param nightNotice allow push night notification
	 * @param gameToken game token
	 * @param listener result listener
	 */
	public void requestUpdateAllowPush(final Context context, final String userKey, final AllowPushNotification notice, final AllowPushNotification game, final AllowPushNotification nightNotice, String gameToken, final SetAllowPushNotificationListener listener) {
		// Validation runs in this order and each failure reports a Result with a detail code.
		// listener is called without a null check here and in the response handler, so callers
		// must pass one.
		if(com.zalvovan.Configuration.getUsePush() == false) {
			Log.e(TAG, "usePush is false. If you use this API, set usePush true first");
			listener.onSet(new Result(196611,
						-110102,
						"usePush is false. If you use this API, set usePush true first"));
			return;
		}

		if(isExistPushUrl() == false) {
			Log.e(TAG, "Not initialized");
			listener.onSet(new Result(65537,
						-110002,
						"Not initialized"));
			return;
		}

		if(context == null) {
			Log.e(TAG, "Context is null");
			listener.onSet(new Result(196610,
						-110003,
						"Context is null"));
			return;
		}

		if(TextUtils.isEmpty(this.pushUrl)) {
			Log.w(TAG, "pushUrl is null");
			listener.onSet(new Result(196609,
						-110002,
						"pushUrl is null"));
			return;
		}

		if(TextUtils.isEmpty(userKey)) {
			Log.w(TAG, "userKey is null");
			listener.onSet(new Result(196609,
								-110103,
								"userKey is null"));
			return;
		}

		if(TextUtils.isEmpty(gameToken)) {
			Log.w(TAG, "gameToken is null");
			listener.onSet(new Result(196609,
							-110001,
							"gameToken is null"));
			return;
		}

		if(TextUtils.isEmpty(this.registrationId)) {
			Log.e(TAG, "registrationId is null");
			listener.onSet(new Result(65538,
					-110100,
					"registrationId is null"));
			return;
		}

		// With all three options NONE there is nothing to change, so no request is made.
		if((AllowPushNotification.NONE == notice) && (AllowPushNotification.NONE == game) && (AllowPushNotification.NONE == nightNotice)) {
			Log.e(TAG, "Notice push, game push, night notice push is none");
			listener.onSet(new Result(65538,
					-110101,
					"Notice push, game push, night notice push is none"));
			return;
		}

		HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				if(result.isSuccess()) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						if(true == jsonObject.optBoolean("success")) {
							// On server success the merged code is stored locally. NONE options
							// keep their currently stored digit, as described in
							// generateAllowCode.
							int allowPushFlag = generateAllowCode(notice, game, nightNotice);
							new PushDataManager(context.getApplicationContext()).savePushAllowFlag(userKey, allowPushFlag);
							listener.onSet(result);
						} else {
							// A missing errorCode is reported as -1.
							int errorCode = jsonObject.optInt("errorCode", -1);
							StringBuffer errorString = new StringBuffer();
							errorString.append("Push update error code : ")
									.append(errorCode);
							Result updateResult = new Result(65538,
									errorCode,
									errorString.toString());
							listener.onSet(updateResult);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Result updateResult = new Result(
								196613,
								-110004,
								e.getMessage());
						listener.onSet(updateResult);
					}
				} else {
					StringBuffer errorString = new StringBuffer();
					errorString.append("Push update error ")
							.append(result);
					Result updateResult = new Result(65538,
							-110000,
							errorString.toString());
					listener.onSet(updateResult);
				}
			}
		};

		PushNetwork.postAllowPush(this.pushUrl, this.registrationId, notice, game, nightNotice, userKey, gameToken, Utils.getAppVersion(context), httpAsyncTaskListener);
	}

	/**
	 * generate allow code
	 * @param notice allow push notification
	 * @param game allow push game
	 * @param nightNotice allow push night notice
	 * @return 1000000 plus one digit (0 or 1) for each option
	 */
	public int generateAllowCode(AllowPushNotification notice, AllowPushNotification game, AllowPushNotification nightNotice) {
		// Passes a null world, so the player's global allow flag is the one merged.
		return generateAllowCode(null, notice, game, nightNotice);
	}

	/**
	 * generate allow code
	 * @param worldID world id on columbus
	 * @param notice allow push notification
	 * @param game allow push game
	 * @param nightNotice allow push night notice
	 * @return 1000000 plus one digit (0 or 1) for each option
	 */
	public int generateAllowCode(String worldID, AllowPushNotification notice, AllowPushNotification game, AllowPushNotification nightNotice) {
		// Builds a three-digit code from the stored flag: ON sets a digit to 1, OFF to 0, and NONE
		// keeps the stored digit. For example, a stored 1000101 with notice NONE, game ON and
		// night OFF gives cur 101, then 100, then 110, and returns 1000110.
		SessionImpl session = SessionImpl.getInstance();

		// With no stored flag every NONE option is treated as on.
		int cur_allowPush = 111;	// default allow all
		PushDataManager pushDataManager = new PushDataManager(ActivityManager.getInstance().getApplicationContext());
		// An empty or null worldID selects the player's global flag, while any other value selects
		// that world's flag for the same player.
		if (TextUtils.isEmpty(worldID)) {
			if (true == pushDataManager.isContainPushAllowFlag(session.getPlayerID())) {
				cur_allowPush = pushDataManager.loadPushAllowFlag(session.getPlayerID()) - 1000000;
			}
		} else {
			if (true == pushDataManager.isContainPushAllowFlag(session.getPlayerID(), worldID)) {
				cur_allowPush = pushDataManager.loadPushAllowFlag(session.getPlayerID(), worldID) - 1000000;
			}
		}

		int allowCode = 0;
		if (AllowPushNotification.NONE == notice) {
			// (cur/10)/10 equals cur/100 in integer division, which isolates the hundreds (notice)
			// digit. For example, 101 gives 1, then 100.
			allowCode = (cur_allowPush / 10) / 10 * 100;
		} else if (AllowPushNotification.ON == notice) {
			allowCode = 100;
		}

		if (AllowPushNotification.NONE == game) {
			// (cur/10)%10 is the tens (game) digit. For example, 101 gives 10 % 10 = 0.
			allowCode += ((cur_allowPush / 10) % 10) * 10;
		} else if (AllowPushNotification.ON == game) {
			allowCode += 10;
		}

		if (AllowPushNotification.NONE == nightNotice) {
			// cur%10 is the units (night notice) digit. OFF adds nothing in each of the three
			// blocks.
			allowCode += (cur_allowPush % 10);
		} else if (AllowPushNotification.ON == nightNotice) {
			allowCode++;
		}
		return allowCode + 1000000;
	}

	/**
	 * request allow push
	 * @param context Context (activity or application)
	 * @param userKey current user key (nmssoid, player id)
	 * @param listener get allow push
	 */
	public void requestAllowPush(final Context context, final String userKey, final GetAllowPushNotificationListener listener) {
		// Each validation failure reports OFF for all three options. Listener calls here are
		// null-checked, but the response handler calls the listener without a check.
		if(com.zalvovan.Configuration.getUsePush() == false) {
			Log.e(TAG, "usePush is false. If you use this API, set usePush true first");
			if(listener != null) {
				AllowPushNotification notice = AllowPushNotification.OFF;
				listener.onGet(new Result(196611,
								-111102,
								"usePush is false. If you use this API, set usePush true first"),
							notice, notice, notice);
			}
			return;
		}

		if(isExistPushUrl() == false) {
			Log.e(TAG, "Not initialized");
			if(listener != null) {
				AllowPushNotification notice = AllowPushNotification.OFF;
				listener.onGet(new Result(65537,
								-111002,
								"Not initialized"),
							notice, notice, notice);
			}
			return;
		}

		if(context == null) {
			Log.e(TAG, "Context is null");
			if(listener != null) {
				AllowPushNotification notice = AllowPushNotification.OFF;
				listener.onGet(new Result(196610,
								-111003,
								"Context is null"),
						notice, notice, notice);
			}
			return;
		}

		if(TextUtils.isEmpty(this.pushUrl)) {
			Log.e(TAG, "push url is null");
			if(listener != null) {
				AllowPushNotification notice = AllowPushNotification.OFF;
				listener.onGet(new Result(196610,
								-111002,
								"push url is null"),
						notice, notice, notice);
			}
			return;
		}

		if(TextUtils.isEmpty(this.registrationId)) {
			Log.e(TAG, "registrationId is null");
			if(listener != null) {
				AllowPushNotification notice = AllowPushNotification.OFF;
				listener.onGet(new Result(196610,
								-111100,
								"registrationId is null"),
						notice, notice, notice);
			}
			return;
		}

		if(TextUtils.isEmpty(userKey)) {
			Log.e(TAG, "userKey is null");
			if(listener != null) {
				AllowPushNotification notice = AllowPushNotification.OFF;
				listener.onGet(new Result(196610,
								-111103,
								"userKey is null"),
						notice, notice, notice);
			}
			return;
		}

		HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				if(result.isSuccess()) {
					try {
						JSONObject jsonObject = new JSONObject(response);

						// "success" defaults to false, so a body without it takes the error
						// branch.
						if(true == jsonObject.optBoolean("success", false)) {
							// A missing resultData throws JSONException, which is reported with
							// detail code -111004. Missing booleans inside resultData map to OFF.
							JSONObject resultData = jsonObject.getJSONObject("resultData");
							AllowPushNotification allowNoticePush = resultData.optBoolean("allowNoticePush", false)?AllowPushNotification.ON:AllowPushNotification.OFF;
							AllowPushNotification allowGamePush = resultData.optBoolean("allowGamePush", false)?AllowPushNotification.ON:AllowPushNotification.OFF;
							AllowPushNotification allowNightPush = resultData.optBoolean("allowNightNoticePush", false)?AllowPushNotification.ON:AllowPushNotification.OFF;
							listener.onGet(result, allowNoticePush, allowGamePush, allowNightPush);
						} else {
							// Unlike most handlers in this class, a missing errorCode here is
							// reported as 0.
							int errorCode = jsonObject.optInt("errorCode");
							StringBuffer errorMessage = new StringBuffer();
							errorMessage.append("get allow push server error. errorCode : ").append(errorCode);
							Result updateResult = new Result(65538,
									errorCode,
									errorMessage.toString());
							AllowPushNotification allowPushNotification = AllowPushNotification.OFF;
							listener.onGet(updateResult, allowPushNotification, allowPushNotification, allowPushNotification);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						Result updateResult = new Result(
								196613,
								-111004,
								e.getMessage());
						AllowPushNotification allowPushNotification = AllowPushNotification.OFF;
						listener.onGet(updateResult, allowPushNotification, allowPushNotification, allowPushNotification);
					}
				} else {
					// A failed HTTP result is passed through unchanged, with all options OFF.
					AllowPushNotification allowPushNotification = AllowPushNotification.OFF;
					listener.onGet(result, allowPushNotification, allowPushNotification, allowPushNotification);
				}
			}
		};

		PushNetwork.getAllowPush(this.pushUrl, this.registrationId, userKey, httpAsyncTaskListener);
	}

	/**
	 * request worlds allow push
	 * @param context Context (activity or application)
	 * @param listener get worlds allow push
	 */
	public void requestWorldsAllowPush(final Context context, final GetWorldsAllowPushNotificationListener listener) {
		// check url
		String columbusPushUrl = SessionImpl.getInstance().getUrl("columbusPushUrl");

		// This uses the session's columbusPushUrl instead of pushUrl, so it does not depend on
		// init having stored pushUrl. It still needs a registrationId.
		if(com.zalvovan.Configuration.getUsePush() == false) {
			Log.e(TAG, "usePush is false. If you use this API, set usePush true first");
			if(listener != null) {
				listener.onGet(new Result(196611,
								-113101,
								"usePush is false. If you use this API, set usePush true first"),
							null);
			}
			return;
		}

		if(TextUtils.isEmpty(columbusPushUrl)) {
			Log.e(TAG, "Not initialized");
			if(listener != null) {
				listener.onGet(new Result(65537,
								-113002,
								"Not initialized"),
							null);
			}
			return;
		}

		if(TextUtils.isEmpty(this.registrationId)) {
			Log.e(TAG, "registrationId is null");
			if(listener != null) {
				listener.onGet(new Result(196610,
								-113100,
								"registrationId is null"),
						null);
			}
			return;
		}

		if(context == null) {
			Log.e(TAG, "Context is null");
			if(listener != null) {
				listener.onGet(new Result(196610,
								-113003,
								"Context is null"),
						null);
			}
			return;
		}

		// The storage object is created before the request so the response handler can write each
		// world's flag.
		final PushDataManager sharedPreferencesStorage = new PushDataManager(context.getApplicationContext());
		HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				if(result.isSuccess()) {
					try {
						JSONObject jsonObject = new JSONObject(response);

						if(true == jsonObject.optBoolean("success")) {
							JSONObject resultData = jsonObject.getJSONObject("resultData");
							Map<String, Object> map = Utils.toMap(resultData);
							List<WorldAllowPushNotification> worldAllowPushNotifications = new ArrayList<WorldAllowPushNotification>();
							for (String worldID : map.keySet()) {
								// Each world starts from the player's global flag and takes the
								// server value only when that value is present and nonzero. For
								// example, a global 1000110 with a server map of w1 to 1000101 and
								// w2 to 0 gives w1 1000101 and w2 1000110.
								int allow = sharedPreferencesStorage.loadPushAllowFlag(SessionImpl.getInstance().getPlayerID());
								if(map.get(worldID) != null) {
									if((Integer)map.get(worldID) != 0) {
										allow = (Integer)map.get(worldID);
									}
								}
								worldAllowPushNotifications.add(createWorldAllowPushNotification(worldID, allow));
								// Saving each world's code lets a later generateAllowCode call for
								// that world find a stored flag to merge with.
								sharedPreferencesStorage.savePushAllowFlag(SessionImpl.getInstance().getPlayerID(), worldID, allow);
							}

							listener.onGet(result, worldAllowPushNotifications);
						} else {
							// On a server error, resultData is read as the error message text.
							String errorMessage = jsonObject.optString("resultData");
							int errorCode = jsonObject.optInt("errorCode");
							listener.onGet(new Result(65538, errorCode, errorMessage), null);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						Result updateResult = new Result(
								196613,
								-113004,
								e.getMessage());
						listener.onGet(updateResult, null);
					}
				} else {
					StringBuffer errorMessage = new StringBuffer();
					errorMessage.append("Push request error ")
							.append(result);
					Result updateResult = new Result(65538,
							-113000,
							errorMessage.toString());
					listener.onGet(updateResult, null);
				}
			}
		};

		PushNetwork.getWorldAllowPush(columbusPushUrl, registrationId, httpAsyncTaskListener);
	}

	private WorldAllowPushNotification createWorldAllowPushNotification(String worldID, int cur_allowPush) {
		// Decodes the 1000000-based allow code back into three switches. For example, 1000110
		// gives code 110 and noticeAndGame 11, which means notice ON, game ON and night notice OFF.
		int code = cur_allowPush - 1000000;
		// A nonzero digit means ON. A stored -1 or any other value below 1000000 gives a negative
		// code, whose digits are read the same way.
		int noticeAndGame = code / 10;
		AllowPushNotification noticePush = ((noticeAndGame / 10) == 0) ? AllowPushNotification.OFF : AllowPushNotification.ON ;
		AllowPushNotification gamePush = ((noticeAndGame % 10) == 0) ? AllowPushNotification.OFF : AllowPushNotification.ON ;
		AllowPushNotification nightNoticePush = ((code % 10) == 0) ? AllowPushNotification.OFF : AllowPushNotification.ON ;
		return new WorldAllowPushNotification(worldID, noticePush, gamePush, nightNoticePush);
	}

	/**
	 * request worlds update allow push
	 * @param context Context (activity or application)
	 * @param worldAllowPushNotifications worlds
	 * @param listener result listener
	 */
	public void requestUpdateWorldsAllowPush(final Context context, final List<WorldAllowPushNotification> worldAllowPushNotifications, final SetWorldsAllowPushNotificationListener listener) {
		// check url
		String columbusPushUrl = SessionImpl.getInstance().getUrl("columbusPushUrl");

		// Validation mirrors requestWorldsAllowPush, with columbusPushUrl checked before the
		// registration id. Most listener calls here are not null-checked, so callers must pass a
		// listener.
		if(com.zalvovan.Configuration.getUsePush() == false) {
			Log.e(TAG, "usePush is false. If you use this API, set usePush true first");
			listener.onSet(new Result(196611,
					-112102,
					"usePush is false. If you use this API, set usePush true first"));
			return;
		}

		if(TextUtils.isEmpty(columbusPushUrl)) {
			Log.e(TAG, "Not initialized");
			if(listener != null) {
				listener.onSet(new Result(65537,
						-112002,
						"Not initialized"));
			}
			return;
		}

		if(context == null) {
			Log.e(TAG, "Context is null");
			listener.onSet(new Result(196610,
					-112003,
					"Context is null"));
			return;
		}

		if(TextUtils.isEmpty(this.registrationId)) {
			Log.e(TAG, "registrationId is null");
			listener.onSet(new Result(65538,
					-112100,
					"registrationId is null"));
			return;
		}


		if(worldAllowPushNotifications == null || worldAllowPushNotifications.size() == 0) {
			Log.e(TAG, "worldAllowPushNotifications is null or empty");
			listener.onSet(new Result(196610,
					-112101,
					"worldAllowPushNotifications is null or empty"));
			return;
		}

		// Maps each worldID to its merged allow code. Entries with an empty worldID are skipped,
		// so the map can be empty and still be posted.
		final Map<String, Object> allowMap = new HashMap<>();

		for (WorldAllowPushNotification item : worldAllowPushNotifications) {
			String worldID = item.getWorldID();
			if(TextUtils.isEmpty(worldID)) {
				Log.e(TAG, "worldID is null or empty. skip...");
				continue;
			}
			// Each world is merged with its own stored flag, so NONE keeps that world's digit
			// rather than the global one.
			int allowCode = generateAllowCode(worldID, item.getNotice(), item.getGame(), item.getNightNotice());
			allowMap.put(worldID, allowCode);
		}

		final PushDataManager sharedPreferencesStorage = new PushDataManager(context.getApplicationContext());

		HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				if(result.isSuccess()) {
					try {
						JSONObject jsonObject = new JSONObject(response);

						if(true == jsonObject.optBoolean("success", false)) {
							// The whole map is stored only after the server confirms, so local
							// flags follow accepted server state.
							sharedPreferencesStorage.savePushAllowFlag(SessionImpl.getInstance().getPlayerID(), allowMap);
							listener.onSet(result);
						} else {
							String errorMessage = jsonObject.optString("resultData");
							int errorCode = jsonObject.optInt("errorCode");
							listener.onSet(new Result(65538, errorCode, errorMessage));
						}

					} catch (JSONException e) {
						e.printStackTrace();
						Result updateResult = new Result(
								196613,
								-112004,
								e.getMessage());
						listener.onSet(updateResult);
					}
				} else {
					StringBuffer errorMessage = new StringBuffer();
					errorMessage.append("Push update error ")
							.append(result);
					Result updateResult = new Result(65538,
							-112000,
							errorMessage.toString());
					listener.onSet(updateResult);
				}
			}
		};

		PushNetwork.postWorldsAllowPush(columbusPushUrl, registrationId, allowMap, httpAsyncTaskListener);
	}

	/**
	 * update push information to push server
	 * @param context Context (activity or application)
	 * @param userKey current user key (nmssoid, player id)
	 * @param allowFlag push allow flag
	 * @param gameToken game token
	 * @param listener update push information listener
	 */
	public void updatePushInfo(final Context context, final String userKey, int allowFlag, String deviceKey, String gameToken, final UpdatePushListener listener) {
		// Defaults operateType to "U" and takes the world from the session.
		updatePushInfo(context, userKey, allowFlag, deviceKey, gameToken, NM_PUSH_OPERATE_TYPE_UPDATE, listener);
	}

	/**
	 * update push information to push server
	 * @param context Context (activity or application)
	 * @param userKey current user key (nmssoid, player id)
	 * @param allowFlag push allow flag
	 * @param gameToken game token
	 * @param operateType U : update, D : delete
	 * @param listener update push information listener
	 */
	public void updatePushInfo(final Context context, final String userKey, int allowFlag, String deviceKey, String gameToken, String operateType, final UpdatePushListener listener) {
		// Validates its inputs, builds a fingerprint of device info, and skips the request when
		// nothing relevant changed. On success it stores the registration id, the fingerprint and
		// the world flag. Every outcome, including the skip, is delivered through
		// responseOnUpdate.
		if(com.zalvovan.Configuration.getUsePush() == false) {
			Log.e(TAG, "usePush is false. If you use this API, set usePush true first");
			responseOnUpdate(listener, new Result(196611,
						"usePush is false. If you use this API, set usePush true first"));
			return;
		}

		if(isExistPushUrl() == false) {
			Log.e(TAG, "Not initialized");
			responseOnUpdate(listener, new Result(65537,
					"Not initialized"));
			return;
		}

		if(context == null) {
			Log.e(TAG, "Context is null");
			responseOnUpdate(listener, new Result(196610,
					"Context is null"));
			return;
		}

		if(TextUtils.isEmpty(gameToken)) {
			Log.e(TAG, "gameToken is null");
			responseOnUpdate(listener, new Result(196609,
					"gameToken is null"));
			return;
		}

		if(TextUtils.isEmpty(userKey)) {
			Log.e(TAG, "userKey is null");
			responseOnUpdate(listener, new Result(65538,
					"userKey is null"));
			return;
		}

		if(TextUtils.isEmpty(deviceKey)) {
			Log.e(TAG, "deviceKey is null");
			responseOnUpdate(listener, new Result(65538,
					"deviceKey is null"));
			return;
		}

		if(TextUtils.isEmpty(this.registrationId)) {
			Log.e(TAG, "registrationId is null");
			responseOnUpdate(listener, new Result(65538,
					"registrationId is null"));
			return;
		}

		if(TextUtils.isEmpty(operateType)) {
			Log.e(TAG, "operateType is null");
			responseOnUpdate(listener, new Result(65538,
					"operateType is null"));
			return;
		}

		// language is updated before the request is sent, so it holds the new locale even if the
		// request is later skipped or fails.
		this.language = Locale.getDefault().toString();
		SessionImpl session = SessionImpl.getInstance();
		// The fingerprint covers SDK version, player, registration id, app version, locale,
		// country codes, region and time zone. allowFlag, deviceKey and gameToken are not part of
		// it, so a change to only those does not resend unless isForceUpdate is set.
		StringBuilder pushInfo = new StringBuilder();
		pushInfo.append("SDKVersion=").append(com.zalvovan.Configuration.getSDKVersion()).append(",")
				.append("PlayerID=").append(userKey).append(",")
				.append("RegistrationID=").append(this.registrationId).append(",")
				.append("AppVersion=").append(Utils.getAppVersion(context)).append(",")
				.append("Locale=").append(this.language).append(",")
				.append("CountryCode=").append(session.getCountryCode()).append(",")
				.append("JoinedCountryCode=").append(session.getJoinedCountryCode()).append(",")
				.append("Region=").append(session.getRegion()).append(",")
				.append("TimeZone=").append(Utils.getTimeZoneOnLog());

		final PushDataManager sharedPreferencesStorage = new PushDataManager(context.getApplicationContext());

		String savedPushInfo = sharedPreferencesStorage.loadPushInfo();

		boolean isPushInfoEquals = false;
		// An empty stored fingerprint counts as different, so the first call always posts.
		if(TextUtils.isEmpty(savedPushInfo) == false) {
			isPushInfoEquals = pushInfo.toString().equals(savedPushInfo);
		}

		String worldID = session.getWorld();
		// This is true when there is no world, or when the local flag state already matches the
		// operation: a stored flag for "U" or no flag for "D". For example, "U" for a world with
		// no stored flag gives false, so the request is sent even with an unchanged fingerprint.
		boolean isWorldIDEquals = worldID == null || !((operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_UPDATE) && sharedPreferencesStorage.isContainPushAllowFlag(userKey, worldID) == false)
				|| (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_DELETE) && sharedPreferencesStorage.isContainPushAllowFlag(userKey, worldID) == true));
		if(isForceUpdate == false && isPushInfoEquals && isWorldIDEquals) {
			Log.v(TAG, pushInfo + "\nall data is equals. not updated");
			responseOnUpdate(listener, new Result(0, "Success"));
			return;
		}

		// Final copies let the response handler act on the values used for this request.
		final String pushInfoWorldID = worldID;
		final String pushInfoUserKey = userKey;
		final String pushInfoOperateType = operateType;
		final String toStringPushInfo = pushInfo.toString();

		HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				if(result.isSuccess()) {
					try {
						JSONObject object = new JSONObject(response);
						// A missing errorCode defaults to -1 and is treated as failure.
						int errorCode = object.optInt("errorCode", -1);
						if(errorCode == 0) {
							// registrationId is read when the response arrives, not when the
							// request was made.
							sharedPreferencesStorage.saveRegistrationId(registrationId);
							sharedPreferencesStorage.savePushInfo(toStringPushInfo);

							if (pushInfoWorldID != null) {
								if (pushInfoOperateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_UPDATE)) {
									// The default is written only when the world has no flag, so a
									// setting the user chose earlier is not overwritten.
									if (sharedPreferencesStorage.isContainPushAllowFlag(pushInfoUserKey, pushInfoWorldID) == false) {
										sharedPreferencesStorage.savePushAllowFlag(pushInfoUserKey, pushInfoWorldID, 1000110); // notice, game on; night notice off
									}
								} else if (pushInfoOperateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_DELETE)) {
									if (sharedPreferencesStorage.isContainPushAllowFlag(pushInfoUserKey, pushInfoWorldID)) {
										// -1 marks the world as deleted for this player.
										sharedPreferencesStorage.savePushAllowFlag(pushInfoUserKey, pushInfoWorldID, -1);
									}
								}
							}

							responseOnUpdate(listener, result);
							// Runs after the listener has been handed the result.
							ZalvovanLog.updatePush();
						} else {
							StringBuffer errorString = new StringBuffer();
							errorString.append("Push update error code : ")
									.append(errorCode);
							Result updateResult = new Result(
									65538,
									errorString.toString());
							responseOnUpdate(listener, updateResult);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Result updateResult = new Result(
								196613, e.getMessage());
						responseOnUpdate(listener, updateResult);
					}
				} else {
					StringBuffer errorString = new StringBuffer();
					errorString.append("Push update error ")
							.append(result);
					Result updateResult = new Result(
							65538,
							errorString.toString());
					responseOnUpdate(listener, updateResult);
				}
			}
		};

		// worldID comes from the session and may be null.
		PushNetwork.postDevicesV3(this.pushUrl, this.registrationId, deviceKey, allowFlag, userKey, gameToken, Utils.getAppVersion(context), operateType, worldID, httpAsyncTaskListener);
	}


	/**
	 * update push information to push server
	 * @param context Context (activity or application)
	 * @param userKey current user key (nmssoid, player id)
	 * @param allowFlag push allow flag
	 * @param gameToken game token
	 * @param operateType U : update, D : delete
	 * @param worldID World ID
	 * @param listener update push information listener
	 */
	public void updatePushInfo(final Context context, final String userKey, int allowFlag, String deviceKey, String gameToken, String operateType, String worldID, final UpdatePushListener listener) {
		if(com.zalvovan.Configuration.getUsePush() == false) {
			Log.e(TAG, "usePush is false. If you use this API, set usePush true first");
			responseOnUpdate(listener, new Result(196611,
					"usePush is false. If you use this API, set usePush true first"));
			return;
		}

		if(isExistPushUrl() == false) {
			Log.e(TAG, "Not initialized");
			responseOnUpdate(listener, new Result(65537,
					"Not initialized"));
			return;
		}

		if(context == null) {
			Log.e(TAG, "Context is null");
			responseOnUpdate(listener, new Result(196610,
					"Context is null"));
			return;
		}

		if(TextUtils.isEmpty(gameToken)) {
			Log.e(TAG, "gameToken is null");
			responseOnUpdate(listener, new Result(196609,
					"gameToken is null"));
			return;
		}

		if(TextUtils.isEmpty(userKey)) {
			Log.e(TAG, "userKey is null");
			responseOnUpdate(listener, new Result(65538,
					"userKey is null"));
			return;
		}

		if(TextUtils.isEmpty(deviceKey)) {
			Log.e(TAG, "deviceKey is null");
			responseOnUpdate(listener, new Result(65538,
					"deviceKey is null"));
			return;
		}

		if(TextUtils.isEmpty(this.registrationId)) {
			Log.e(TAG, "registrationId is null");
			responseOnUpdate(listener, new Result(65538,
					"registrationId is null"));
			return;
		}

		if(TextUtils.isEmpty(operateType)) {
			Log.e(TAG, "operateType is null");
			responseOnUpdate(listener, new Result(65538,
					"operateType is null"));
			return;
		}

		this.language = Locale.getDefault().toString();
		SessionImpl session = SessionImpl.getInstance();
		StringBuilder pushInfo = new StringBuilder();
		pushInfo.append("SDKVersion=").append(com.zalvovan.Configuration.getSDKVersion()).append(",")
				.append("PlayerID=").append(userKey).append(",")
				.append("RegistrationID=").append(this.registrationId).append(",")
				.append("AppVersion=").append(Utils.getAppVersion(context)).append(",")
				.append("Locale=").append(this.language).append(",")
				.append("CountryCode=").append(session.getCountryCode()).append(",")
				.append("JoinedCountryCode=").append(session.getJoinedCountryCode()).append(",")
				.append("Region=").append(session.getRegion()).append(",")
				.append("TimeZone=").append(Utils.getTimeZoneOnLog());

		final PushDataManager sharedPreferencesStorage = new PushDataManager(context.getApplicationContext());

		String savedPushInfo = sharedPreferencesStorage.loadPushInfo();

		boolean isPushInfoEquals = false;
		if(TextUtils.isEmpty(savedPushInfo) == false) {
			isPushInfoEquals = pushInfo.toString().equals(savedPushInfo);
		}

		// This is the same skip test as above, applied to the caller's worldID.
		boolean isWorldIDEquals = worldID == null || !((operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_UPDATE) && sharedPreferencesStorage.isContainPushAllowFlag(userKey, worldID) == false)
				|| (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_DELETE) && sharedPreferencesStorage.isContainPushAllowFlag(userKey, worldID) == true));
		if(isForceUpdate == false && isPushInfoEquals && isWorldIDEquals) {
			Log.v(TAG, pushInfo + "\nall data is equals. not updated");
			responseOnUpdate(listener, new Result(0, "Success"));
			return;
		}

		final String pushInfoWorldID = worldID;
		final String pushInfoUserKey = userKey;
		final String pushInfoOperateType = operateType;
		final String toStringPushInfo = pushInfo.toString();

		HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				if(result.isSuccess()) {
					try {
						JSONObject object = new JSONObject(response);
						int errorCode = object.optInt("errorCode", -1);
						if(errorCode == 0) {
							sharedPreferencesStorage.saveRegistrationId(registrationId);
							sharedPreferencesStorage.savePushInfo(toStringPushInfo);

							if (pushInfoWorldID != null) {
								if (pushInfoOperateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_UPDATE)) {
									if (sharedPreferencesStorage.isContainPushAllowFlag(pushInfoUserKey, pushInfoWorldID) == false) {
										sharedPreferencesStorage.savePushAllowFlag(pushInfoUserKey, pushInfoWorldID, 1000110); // notice, game on; night notice off
									}
								} else if (pushInfoOperateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_DELETE)) {
									if (sharedPreferencesStorage.isContainPushAllowFlag(pushInfoUserKey, pushInfoWorldID)) {
										sharedPreferencesStorage.savePushAllowFlag(pushInfoUserKey, pushInfoWorldID, -1);
									}
								}
							}

							responseOnUpdate(listener, result);
							ZalvovanLog.updatePush();
						} else {
							StringBuffer errorString = new StringBuffer();
							errorString.append("Push update error code : ")
									.append(errorCode);
							Result updateResult = new Result(
									65538,
									errorString.toString());
							responseOnUpdate(listener, updateResult);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Result updateResult = new Result(
								196613, e.getMessage());
						responseOnUpdate(listener, updateResult);
					}
				} else {
					StringBuffer errorString = new StringBuffer();
					errorString.append("Push update error ")
							.append(result);
					Result updateResult = new Result(
							65538,
							errorString.toString());
					responseOnUpdate(listener, updateResult);
				}
			}
		};

		PushNetwork.postDevicesV3(this.pushUrl, this.registrationId, deviceKey, allowFlag, userKey, gameToken, Utils.getAppVersion(context), operateType, worldID, httpAsyncTaskListener);
	}




	/**
	 * get push information
	 *
	 * @param context Context (activity or application)
	 * @param listener get push information listener
	 */
	public void getPushInfo(Context context, final GetRegistedDataListener listener) {
		// Fetches the device record for this device key. Unlike the update calls it does not
		// require a registration id. The response handler calls the listener without a null check.
		if(com.zalvovan.Configuration.getUsePush() == false) {
			Log.e(TAG, "usePush is false. If you use this API, set usePush true first");
			if(listener != null) {
				listener.onReceived(new Result(196611,
								"usePush is false. If you use this API, set usePush true first"),
						null);
			}
			return;
		}

		if(isExistPushUrl() == false) {
			Log.e(TAG, "Not initialized");
			if(listener != null) {
				listener.onReceived(new Result(65537,
								"Not initialized"),
						null);
			}
			return;
		}

		if(context == null) {
			Log.e(TAG, "Context is null");
			if(listener != null) {
				listener.onReceived(new Result(196610,
								"Context is null"),
						null);
			}
			return;
		}

		if (TextUtils.isEmpty(this.pushUrl)) {
			Log.e(TAG, "pushUrl is null");
			if (listener != null) {
				listener.onReceived(new Result(196610,
								"pushUrl is null"),
						null);
			}
			return;
		}

		// Uses the same device key fallback as updatePush. An empty result after the fallback is
		// reported instead of being sent.
		String deviceKey = Utils.getAndroidID(context);
		if(TextUtils.isEmpty(deviceKey)) {
			Log.w(TAG, "getPushInfo. AndroidID is null");
			deviceKey = SessionImpl.getInstance().getDeviceKey();
		}
		if(TextUtils.isEmpty(deviceKey)) {
			Log.e(TAG, "deviceKey is null");
			if(listener != null) {
				listener.onReceived(new Result(196610,
								"deviceKey is null"),
						null);
			}
			return;
		}

		HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				if(result.isSuccess()) {
					try {
						JSONObject object = new JSONObject(response);
						int errorCode = object.optInt("errorCode", -1);
						if(errorCode == 0) {
							// A missing "device" object throws JSONException, which is reported
							// with code 196613.
							JSONObject pushInfo = object.getJSONObject("device");
							Log.i(TAG, "pushInfo : " + pushInfo);
							listener.onReceived(result, pushInfo);
						} else {
							StringBuffer errorString = new StringBuffer();
							errorString.append("get push data server error. errorCode : ").append(errorCode);
							Result gettingResult = new Result(
									65538,
									errorString.toString());
							listener.onReceived(gettingResult, null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Result gettingResult = new Result(
								196613, e.getMessage());
						listener.onReceived(gettingResult, null);
					}
				} else {
					listener.onReceived(result, null);
				}
			}
		};

		PushNetwork.getDevicesV3(this.pushUrl, deviceKey, httpAsyncTaskListener);
	}

	/**
	 * send push data to a specific gamers
	 *
	 * @param context Context (activity or application)
	 * @param pushMessage push message
	 * @param toPlayerIDList send device gamers
	 * @param customizePayload add uri, custom info
	 * @param listener send push notification listener
	 */
	public void sendPush(Context context, String pushMessage, List<String> toPlayerIDList, Map<String, Object> customizePayload, final SendPushNotificationListener listener) {
		// After validation it builds a JSON message and posts it with the game code and the
		// session's game token. On success it logs a send for each recipient.
		if(com.zalvovan.Configuration.getUsePush() == false) {
			Log.e(TAG, "usePush is false. If you use this API, set usePush true first");
			if(listener != null) {
				listener.onSend(new Result(196611,
								-109103,
								"usePush is false. If you use this API, set usePush true first"));
			}
			return;
		}

		if(isExistPushUrl() == false) {
			Log.e(TAG, "Not initialized");
			if(listener != null) {
				listener.onSend(new Result(65537,
								-109002,
								"Not initialized"));
			}
			return;
		}

		if(context == null) {
			Log.e(TAG, "Context is null");
			if(listener != null) {
				listener.onSend(new Result(196610,
								-109003,
								"Context is null"));
			}
			return;
		}

		String gameCode = com.zalvovan.Configuration.getGameCode();
		if(TextUtils.isEmpty(gameCode)) {
			Log.e(TAG, "gameCode is null");
			if(listener != null) {
				listener.onSend(new Result(196609,
								-109104,
								"gameCode is null"));
			}
			return;
		}

		if(TextUtils.isEmpty(this.pushUrl)) {
			Log.e(TAG, "pushUrl is null");
			if(listener != null) {
				listener.onSend(new Result(196609,
								-109002,
								"pushUrl is null"));
			}
			return;
		}

		SessionImpl session = SessionImpl.getInstance();
		String gameToken = session.getGameToken();
		if(TextUtils.isEmpty(gameToken)) {
			Log.e(TAG, "gameToken is null");
			if(listener != null) {
				listener.onSend(new Result(196609,
								-109001,
								"gameToken is null"));
			}
			return;
		}

		if(TextUtils.isEmpty(pushMessage)) {
			Log.e(TAG, "pushMessage is null or size 0");
			if(listener != null) {
				listener.onSend(new Result(196610,
								-109100,
								"pushMessage is null or size 0"));
			}
			return;
		}

		if(toPlayerIDList == null || toPlayerIDList.size() == 0) {
			Log.e(TAG, "toPlayerIDList is null or size 0");
			if(listener != null) {
				listener.onSend(new Result(196610,
								-109101,
								"toPlayerIDList is null or size 0"));
			}
			return;
		}

		final Map<String, Object> params = new HashMap<String, Object>();

		// "alert" is put first, so a payload key named "alert" replaces the message text.
		JSONObject messageObject = new JSONObject();
		try {
			messageObject.put("alert", pushMessage);
			if (customizePayload != null) {
				for (String key : customizePayload.keySet()) {
					messageObject.put(key, customizePayload.get(key));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		StringBuffer sb = new StringBuffer();
		// Joins the IDs with commas. For example, ["a", "b"] becomes "a,b". An empty first entry
		// leaves the separator out for the entry after it.
		for (String s : toPlayerIDList) {
			if(sb.length() != 0) {
				sb.append(",");
			}
			sb.append(s);
		}
		// userKey is the sender, the session's player, not a recipient.
		params.put("userKey", session.getPlayerID());
		params.put("to", sb.toString());
		params.put("message", messageObject.toString());

		HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				if(result.isSuccess()) {
					try {
						JSONObject object = new JSONObject(response);
						int errorCode = object.optInt("errorCode", -1);
						String errorMessage = object.optString("errorMessage");
						if (errorCode == 0) {
							// The listener is told of success before the per-recipient logging
							// runs.
							listener.onSend(result);

							// Spaces are removed and the joined string is split again, so each
							// non-empty comma-separated ID is logged once per occurrence.
							String toPlayerIDs = (String) params.get("to");
							toPlayerIDs = toPlayerIDs.replace(" ", "");
							String[] playerList = toPlayerIDs.split(",");
							for (String playerId : playerList) {
								ZalvovanLog.sendPush(playerId);
							}
						} else {
							StringBuffer errorString = new StringBuffer();
							errorString.append("send push error. erorrCode : ")
									.append(errorCode)
									.append(", erorMessage : ")
									.append(errorMessage);
							Result gettingResult = new Result(
									65538,
									errorCode,
									errorString.toString());
							listener.onSend(gettingResult);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Result gettingResult = new Result(
								196613,
								-109004,
								e.getMessage());
						listener.onSend(gettingResult);
					}
				} else {
					listener.onSend(result);
				}
			}
		};

		PushNetwork.postMessagesInGame(this.pushUrl, gameCode, params, gameToken, httpAsyncTaskListener);
	}

	/**
	 * set update push information. if set 'true', push information is sent even when unchanged
	 * @param isForceUpdate set update push information
	 */
	public void setIsForceUpdate(boolean isForceUpdate) {
		this.isForceUpdate = isForceUpdate;
	}

	/**
	 * set show push notification on top of current view
	 * @param isUsePushUi set show push notification top of current view
	 */
	public void setIsUsePushUi(boolean isUsePushUi) {
		this.isUsePushUi = isUsePushUi;
	}

	/**
	 * get show push notification top of current view
	 * @return if true, show push notification on top of current view
	 */
	public boolean getIsUsePushUi() {
		return this.isUsePushUi;
	}

	/**
	 * get registration id fetched from google play service
	 * @return registration id
	 */
	public String getRegistrationId() {
		return registrationId;
	}

	/**
	 * set registration id
	 * @param registrationId registration id fetched from google play service
	 */
	public void setRegistrationId(String registrationId) {
		this.registrationId = registrationId;
	}

	/**
	 * set ignore start hour and ignor end hour
	 * @param ignoreStartHour set ignore start hour
	 * @param ignoreEndHour set ignore end hour
	 */
	public void setIgnoreTime(int ignoreStartHour, int ignoreEndHour) {
		// Each bound is checked on its own, and 0 through 24 inclusive are accepted. For example,
		// (25, 6) stores start 0 and end 6.
		if(ignoreStartHour < 0 || 24 < ignoreStartHour) {
			StringBuffer errorMessage = new StringBuffer();
			errorMessage.append("Wrong value ignoreStartHour : ")
					.append(ignoreStartHour)
					.append("\n");
			errorMessage.append("set ignoreStartHour 0");
			Log.e(TAG, errorMessage.toString());
			ignoreStartHour = 0;
		}

		if(ignoreEndHour < 0 || 24 < ignoreEndHour) {
			StringBuffer errorMessage = new StringBuffer();
			errorMessage.append("Wrong value ignoreEndHour : ")
					.append(ignoreEndHour)
					.append("\n");
			errorMessage.append("set ignoreEndHour 0");
			Log.e(TAG, errorMessage.toString());
			ignoreEndHour = 0;
		}

		this.ignoreStartHour = ignoreStartHour;
		this.ignoreEndHour = ignoreEndHour;

		StringBuffer ignoreTimeString = new StringBuffer();
		ignoreTimeString.append("setIgnoreTime Called")
				.append("\n")
				.append("ignoreStartHour : ")
				.append(this.ignoreStartHour)
				.append("\n")
				.append("ignoreEndHour : ")
				.append(this.ignoreEndHour);
		Log.i(TAG, ignoreTimeString.toString());
	}

	/**
	 * get constant ignor start hour
	 * @return ignore start hour
	 */
	public int getIgnoreStartHour() {
		return ignoreStartHour;
	}

	/**
	 * get constant igonre end hour
	 * @return ignore end hour
	 */
	public int getIgnoreEndHour() {
		return ignoreEndHour;
	}

	// check push url
	private boolean isExistPushUrl() {
		return !TextUtils.isEmpty(this.pushUrl);
	}

	/**
	 * generate local notification id (auto generate)
	 *
	 * @param context Context (activity or application)
	 * @return local notification id
	 */
	private int generateLocalNotificationID(Context context) {
		// Reads the last issued ID, wraps it, skips the reserved value, then saves and returns the
		// next one.
		final int defaultID = 0;
		final int limitID = Integer.MAX_VALUE;
		final int reservedID = 20140626;

		PushDataManager pushDataManager = new PushDataManager(context);
		int saveCurrent = pushDataManager.loadCurrentLocalNotificationID();
		// An int cannot exceed MAX_VALUE, so this matches only equality. Resetting there keeps
		// saveCurrent + 1 from overflowing to a negative ID. A stored MAX_VALUE returns 1.
		if(limitID <= saveCurrent) {
			StringBuffer debugString = new StringBuffer();
			debugString.append("Saved current Local Notification ID is max value. set default");
			Log.d(TAG, debugString.toString());
			saveCurrent = defaultID;
		}
		// When the next ID would be reservedID, the counter skips past it. For example, a stored
		// 20140625 returns 20140628.
		if(reservedID == saveCurrent + 1) {
			saveCurrent = (reservedID + 1);
			StringBuffer debugString = new StringBuffer();
			debugString.append("Saved current Local Notification ID is already defined value. set another value.")
					.append("\n")
					.append("current value : ")
					.append(reservedID + 1)
					.append("\n")
					.append("changed value : ")
					.append(reservedID + 1);
			Log.d(TAG, debugString.toString());
		}

		int generate = saveCurrent + 1;
		StringBuffer debugString = new StringBuffer();
		debugString.append("Generate localNotificationID : ").append(generate);
		Log.d(TAG, debugString.toString());

		// The ID is saved before it is returned, so consecutive calls get distinct IDs.
		pushDataManager.saveCurrentLocalNotificationID(generate);

		return generate;
	}

	private static List<UsePush> getUsePushList(Context context) {
		// Parses the stored JSON array of {isUse, notificationID} objects. An empty store gives an
		// empty list. On a parse error the entries read before the error are returned.
		String jsonString = new PushDataManager(context).loadUseLocalNotifications();
		List<UsePush> usePushNotificationList = new ArrayList<UsePush>();
		if(TextUtils.isEmpty(jsonString) == false) {
			try {
				JSONArray jsonArray = new JSONArray(jsonString);
				for(int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					boolean isUse = object.getBoolean("isUse");
					int pushNotificationID = object.getInt("notificationID");
					usePushNotificationList.add(new UsePush(pushNotificationID, isUse));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return usePushNotificationList;
	}

	/**
	 * check use push notification
	 * @param context Context (activity or application)
	 * @param notificationID Notification ID
	 * @return if true, you can send local notification
	 */
	public static boolean isCanUseLocalNotification(Context context, int notificationID) {
		// An ID with no entry is allowed. If several entries share the ID, any one with isUse
		// false blocks it.
		List<UsePush> usePushNotificationList = getUsePushList(context);
		for(UsePush usePush : usePushNotificationList) {
			if(usePush.getNotificationID() == notificationID) {
				if(usePush.isUse() == false) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 푸시 설정 - 전체 푸시 받기 거부를 체크
	 *
	 * @param context Context
	 * @return 성공 or 실패
	 */
	public static boolean isCanUseNotification(Context context) {
		int allowPush = new PushDataManager(context).loadPushAllowFlag(SessionImpl.getInstance().getPlayerID());
		// Only a stored flag exactly equal to PUSH_CONFIG_OFF, the allow code with every option
		// off, blocks notifications here. Every other value passes.
		if (PUSH_CONFIG_OFF == allowPush) {
			return false;
		}
		return true;
	}

	/**
	 * set local notification (It's not schedule)
	 *
	 * @param context Context (activity or application)
	 * @param delaySeconds delay seconds
	 * @param message message
	 * @param notificationID notification id (custom id)
	 * @param soundFileName sound file name
	 * @param additionalData additional information (this value can getting from Intent, example : intent.getExtra(key);)
	 * @return (success) notification id, (fail) -1
	 */
	public int setLocalNotification(Context context, int delaySeconds, String message, int notificationID, String soundFileName, Map<String, Object> additionalData) {
		// Schedules a one-shot wake-up alarm that starts a service carrying the message and
		// extras. It returns the generated local ID, not notificationID, and
		// cancelLocalNotification needs that generated ID.
		if(isCanUseLocalNotification(context, notificationID) == false) {
			StringBuffer sb = new StringBuffer();
			sb.append("Can not excute setLocalNotification. cause of setting.")
					.append("\n")
					.append("notificationId")
					.append("=")
					.append(notificationID)
					.append(", ")
					.append("isUse")
					.append("=")
					.append("false");
			Log.d(TAG, sb.toString());

			return -1;
		}

		Intent serviceIntent = null;

		// Check for an override.
		String pushCustom = Utils.getMetaDataString(context, "net.zalvovan.local.push.custom");
		// The meta-data key selects a custom service class. An empty value or an unloadable class
		// falls back to LocalPushService.
		if (TextUtils.isEmpty(pushCustom)) {
			serviceIntent = new Intent(context, LocalPushService.class);
		} else {
			try {
				serviceIntent = new Intent(context, Class.forName(pushCustom));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				Log.e(TAG, "set Zalvovan LocalPushService");
				serviceIntent = new Intent(context, LocalPushService.class);
			}
		}

		serviceIntent.putExtra("message", message);
		serviceIntent.putExtra("notificationId", notificationID);
		serviceIntent.putExtra("soundFileName", soundFileName);
		// Strings, Integers, Longs and Booleans keep their types. Everything else, null included,
		// is stored as String.valueOf, so a null value becomes "null".
		if(additionalData != null) {
			for(String key : additionalData.keySet()) {
				Object value = additionalData.get(key);
				if(value instanceof String) {
					serviceIntent.putExtra(key, (String)value);
				} else if(value instanceof Integer) {
					serviceIntent.putExtra(key, ((Integer)value).intValue());
				} else if(value instanceof Long) {
					serviceIntent.putExtra(key, ((Long)value).longValue());
				} else if(value instanceof Boolean) {
					serviceIntent.putExtra(key, ((Boolean)value).booleanValue());
				} else {
					serviceIntent.putExtra(key, String.valueOf(value));
				}
			}
		}

		// The ID is used as the PendingIntent request code, so each call gets its own alarm
		// instead of replacing an earlier one. It is generated before the time check, so a
		// rejected call still advances the counter.
		int localNotificationID = generateLocalNotificationID(context);
		PendingIntent pendingIntent = PendingIntent.getService(context, localNotificationID, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		final long currentTimeMillis = System.currentTimeMillis();
		// The multiplication is done in long. A negative delaySeconds puts the trigger before now
		// and returns -1, while 0 is accepted.
		final long triggerAtMillis = currentTimeMillis + (delaySeconds * 1000L);
		if(currentTimeMillis > triggerAtMillis) {
			Log.e(TAG, "Can not excute setLocalNotification. cause of paramter[sec]. sec is too big.");
			return -1;
		}

		try {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// The alarm manager's SecurityException is caught and reported as -1.
			alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
		} catch (SecurityException e) {
			e.printStackTrace();
			return -1;
		}

		StringBuffer alarmManagerSet = new StringBuffer();
		alarmManagerSet.append("alarmManager setting.")
				.append("\n")
				.append("currentTimeMillis : ")
				.append(currentTimeMillis)
				.append("\n")
				.append("triggerAtMillis : ")
				.append(triggerAtMillis)
				.append("\n")
				.append("localNotificationID : ")
				.append(localNotificationID);
		Log.d(TAG, alarmManagerSet.toString());

		return localNotificationID;
	}

	/**
	 * set local notification with JobScheduler (It's not schedule)
	 *
	 * @param context Context (activity or application)
	 * @param delaySeconds delay seconds
	 * @param message message
	 * @param notificationID notification id (custom id)
	 * @param additionalData additional information (put into the job extras)
	 * @return (success) notification id, (fail) negative value
	 */

	@RequiresApi(api = Build.VERSION_CODES.O)
	@SuppressLint("MissingPermission")
	public int setLocalNotificationWithJobScheduler(Context context, int delaySeconds, String message, int notificationID, Map<String, Object> additionalData) {
		// Returns the generated ID on success. Failures are -1 for a disabled ID, -2 with no
		// activity, -3 with no scheduler, -4 at 100 pending jobs and -5 when scheduling fails.
		if(isCanUseLocalNotification(context, notificationID) == false) {
			if (com.zalvovan.Configuration.getUseLog()) {
				Log.d(TAG, String.format(Locale.US, "Can not excute setLocalNotification. cause of setting.\nnotificationId=%d, isUse=false", notificationID));
			}
			return -1;
		}

		// The counter advances even when a later check fails.
		int localNotificationID = generateLocalNotificationID(context);
		int delay = delaySeconds;
		int deadline = 60;
		// The session's "deadline" value overrides the default of 60 seconds when it parses to
		// 0..600. For example, delay 30 with "120" gives latency 30000 ms and a deadline of 150000
		// ms. A value of "900" or one that does not parse keeps 60.
		String deadlineStr = SessionImpl.getInstance().getUrl("deadline");
		if (!TextUtils.isEmpty(deadlineStr)) {
			try {
				int parsedDeadline = Integer.parseInt(deadlineStr);
				if (parsedDeadline >= 0 && parsedDeadline <= 600) {
					deadline = parsedDeadline;
				}
			} catch(NumberFormatException e) {
				e.printStackTrace();
			}
		}
		int overrideDeadline = delay + deadline;

		// Schedule a job with Job Builder.
		JobInfo.Builder builder = new JobInfo.Builder(localNotificationID, mServiceComponent);
		builder.setMinimumLatency(delay * 1000L); // delay in milliseconds
		builder.setOverrideDeadline(overrideDeadline * 1000L); // maximum delay in milliseconds

		// The activity is needed for the permission check and for getting the JobScheduler.
		Activity activity = ActivityManager.getInstance().getActivity();
		if(activity == null) {
			Log.d(TAG, "activity is null");
			return -2;
		}

		// Check for permission to restart job if device reboots
		if (ContextCompat.checkSelfPermission(activity, "android.permission.RECEIVE_BOOT_COMPLETED") == PackageManager.PERMISSION_GRANTED) {
			builder.setPersisted(true);
		} else {
			builder.setPersisted(false);
		}

		PersistableBundle pb = new PersistableBundle();
		pb.putString("message", message);
		pb.putInt("notificationId", notificationID);

		if (additionalData != null) {
			for (String key : additionalData.keySet()) {
				Object value = additionalData.get(key);
				// Null values are skipped here, unlike setLocalNotification, which stores them as
				// "null".
				if (value == null) continue;
				if (value instanceof String) {
					pb.putString(key, (String) value);
				} else if (value instanceof Integer) {
					pb.putInt(key, (Integer) value);
				} else if (value instanceof Long) {
					pb.putLong(key, (Long) value);
				} else if (value instanceof Boolean) {
					pb.putBoolean(key, (Boolean) value);
				} else {
					pb.putString(key, String.valueOf(value));
				}
			}
		}
		builder.setExtras(pb);

		Log.d(TAG, "Scheduling job");

		JobScheduler jobScheduler = null;
		if (activity != null) {
			jobScheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			if (jobScheduler == null) {
				Log.d(TAG, "jobScheduler is null");
				return -3;
			}
			// Counts every pending job of this app, not only the ones created here.
			List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
			int numJobs = jobs.size();
			if (numJobs >= 100) {
				Log.d(TAG, "Apps may not schedule more than 100 distinct jobs");
				return -4;
			}
			int resultCode = jobScheduler.schedule(builder.build());
			if (resultCode == JobScheduler.RESULT_SUCCESS) {
				if (com.zalvovan.Configuration.getUseLog()) {
					Log.d(TAG, String.format(Locale.US, "JobScheduler setting.\nsetMinimumLatency : %d \nsetOverrideDeadline : %d \nlocalNotificationID : %d", delay, overrideDeadline, localNotificationID));
				}
				return localNotificationID;
			} else {
				Log.d(TAG, "jobScheduler result is failure.");
				return -5;
			}
		}
		Log.d(TAG, "activity is null");
		return -2;
	}

	/**
	 * cancel local notification
	 *
	 * @param context Context (activity or application)
	 * @param localNotificationID Local Notification ID
	 * @return Result canel local notification
	 */
	@SuppressWarnings("deprecation")
	public boolean cancelLocalNotification(Context context, int localNotificationID) {
		// Rebuilds an Intent for the same service class. With the same request code, getService
		// returns a PendingIntent matching the one used when setting, so cancel removes that
		// alarm. Intent matching ignores extras.
		Intent serviceIntent = null;

		// Check for an override.
		String pushCustom = Utils.getMetaDataString(context, "net.zalvovan.local.push.custom");
		if (TextUtils.isEmpty(pushCustom)) {
			serviceIntent = new Intent(context, LocalPushService.class);
		} else {
			try {
				serviceIntent = new Intent(context, Class.forName(pushCustom));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				Log.e(TAG, "set Zalvovan LocalPushService");
				serviceIntent = new Intent(context, LocalPushService.class);
			}
		}

		PendingIntent pendingIntent = PendingIntent.getService(context, localNotificationID, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		Log.v(TAG, "Cancel local notification success");
		// true is returned whether or not an alarm with that ID existed.
		return true;
	}

	/**
	 * cancel local notification with JobScheduler
	 *
	 * @param localNotificationID Local Notification ID
	 * @return Result canel local notification
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	public boolean cancelLocalNotificationWithJobScheduler(int localNotificationID) {
		// false is returned only when there is no current activity or no JobScheduler. Cancelling
		// an unknown ID still returns true.
		Activity activity = ActivityManager.getInstance().getActivity();
		if (activity != null) {
			JobScheduler jobScheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			if (jobScheduler != null) {
				jobScheduler.cancel(localNotificationID);
				Log.v(TAG, "Cancel local notification success");
				return true;
			} else {
				Log.v(TAG, "Cancel local notification failed. job scheduler is null");
				return false;
			}
		} else {
			Log.v(TAG, "Cancel local notification failed. activity is null");
			return false;
		}
	}

	/**
	 * delete all notification on notification manager.
	 * @param context Context (activity or application)
	 */
	public void deleteAllNotification(Context context) {
		// Clears every notification this app is showing, both remote and local.
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	/**
	 * set use push notification
	 *
	 * @param context Context (activity or application)
	 * @param isUse push notification
	 * @param localNotificationID Local Notification ID
	 * @param setUsePushNotificationListener set use push notification result listener
	 */
	public void setUseLocalPushNotification(Context context, boolean isUse, int localNotificationID, final SetUsePushNotificationListener setUsePushNotificationListener) {
		// The stored flag is what isCanUseLocalNotification reads for this ID. Success is reported
		// unconditionally, and the listener must be non-null.
		new PushDataManager(context).saveUseLocalNotifications(isUse, localNotificationID);
		StringBuffer debugString = new StringBuffer();
		debugString.append("Saved usePushNotification use : ")
				.append(isUse)
				.append(", notificationID : ")
				.append(localNotificationID);
		Log.d(TAG, debugString.toString());

		setUsePushNotificationListener.onSet(new Result(0, "Success"));
	}

	/**
	 * get use push notification
	 *
	 * @param context Context (activity or application)
	 * @param getUsePushNotificationListener get use push notification result listener
	 */
	public void getUseLocalPushNotificationList(Context context, final GetUsePushNotificationListListener getUsePushNotificationListener) {
		// Returns the same parsed list that isCanUseLocalNotification checks, and an empty list
		// when nothing is stored.
		List<UsePush> usePushNotificationList = getUsePushList(context);
		getUsePushNotificationListener.onGet(new Result(0, "Success"), usePushNotificationList);
	}

	/**
	 * A one-time import of the server's allow settings into the player's local flag. It continues
	 * right away if migration is already done, and marks it done without a request when there is
	 * no registration id. Otherwise it fetches the settings, and a failed fetch continues without
	 * marking, so the next updatePush tries again.
	 */
	private void migratePush(final MigratePushListener listener) {
		final Context applicationContext = ActivityManager.getInstance().getApplicationContext();
		final PushDataManager sharedPreferencesStorage = new PushDataManager(applicationContext);
		if(true == sharedPreferencesStorage.loadMigrate()) {
			listener.onMigrated();
			return;
		}

		if(TextUtils.isEmpty(this.registrationId)) {
			sharedPreferencesStorage.saveMigrate(true);
			listener.onMigrated();
			return;
		}

		final String userKey = SessionImpl.getInstance().getPlayerID();

		// requestAllowPush reports validation failures through onGet, so the listener is reached
		// on every path.
		requestAllowPush(applicationContext, userKey, new GetAllowPushNotificationListener() {
			@Override
			public void onGet(Result result, AllowPushNotification notice, AllowPushNotification game, AllowPushNotification nightNotice) {
				if(result.isSuccess()) {
					// Only ON and OFF come back from the server, so no NONE merging occurs. For
					// example, ON, OFF, ON gives 1000101.
					int allowCode = generateAllowCode(notice, game, nightNotice);
					sharedPreferencesStorage.savePushAllowFlag(userKey, allowCode);
					sharedPreferencesStorage.saveMigrate(true);
					listener.onMigrated();
				} else {
					listener.onMigrated();
				}
			}
		});
	}

	/**
	 * Called once migration has finished, been skipped or failed, and the caller then goes on with
	 * its update.
	 */
	public interface MigratePushListener {
		void onMigrated();
	}

	/**
	 * SDK initialize listener
	 */
	public interface InitializeListener {
		/**
		 * result initialize method
		 * @param result success/error
		 */
		void onInitialized(Result result);
	}

	/**
	 * get registed data listener
	 */
	public interface GetRegistedDataListener {
		/**
		 * callback getting data
		 * @param result get push data result
		 * @param pushDeviceData registed push data (JSON)
		 */
		void onReceived(Result result, JSONObject pushDeviceData);
	}

	/**
     * update push listener
     */
	public interface UpdatePushListener {
		/**
		 * callback update push result
		 * @param result Result.isSuccess() returns true, success
		 */
		void onUpdated(Result result);
	}
}
