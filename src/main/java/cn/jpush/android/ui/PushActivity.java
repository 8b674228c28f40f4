/*
 * Shows or routes a push message taken from an Intent, both on first launch and in onNewIntent.
 * dispatchPush posts type-0 messages to PushHandler with a 500 ms delay, and showRichPush later
 * lays out the page and loads it in a FullScreenView. Messages of any other type go to PushRouter,
 * and the activity closes. fromNotification and msgId are set for each Intent and read later to
 * choose local or remote content and to report actions. Back navigation first steps back in the
 * web view, then reports and finishes, possibly returning to the home screen when jumpType is 1.
 */
package cn.jpush.android.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.jpush.android.api.PushRouter;
import cn.jpush.android.data.PushData;
import cn.jpush.android.data.RichPushData;
import cn.jiguang.log.Logger;
import cn.jpush.android.storage.StorageState;
import cn.jpush.android.tagalias.ActionReporter;
import cn.jpush.android.tagalias.UrlChecker;

import java.io.File;

public class PushActivity extends Activity {
	/**
	 * Copied from the message in showRichPush. A value of 1 makes finishTaskIfTop inspect the
	 * running task.
	 */
	int jumpType = 0;
	/**
	 * When true, showRichPush skips the local file and does not report action 1000.
	 */
	boolean fromNotification = false;
	/**
	 * Stays null until showRichPush finds the view, so every lifecycle method checks it first.
	 */
	FullScreenView fullScreenView = null;
	String msgId;
	
	/**
	 * The handler is built with this activity. dispatchPush sends it messages with what 1, and
	 * onDestroy drops pending messages with what 2.
	 */
	private Handler handler = new PushHandler(this);
	
	static final String[] lookupStrings;
	
	static {
		// Same slot-filling scheme as PopWinActivity, with the five keys 115, 50, 6, 94 and 14.
		// Slots 0 to 19 are filled in order, and the array is published only when slot 19 is done.
		final String[] strings = new String[20];
		int i = -1;
		String s = "";
		int j = 0;

		outer:
		while (true) {
			final char[] charArray = s.toCharArray();
			final int length = charArray.length;
			int l;
			int n;
			if (length <= 1) {
				l = 0;
				n = length == 0 ? 1 : 0;
			} else {
				l = 0;
				n = 1;
			}
			while (true) {
				if (n == 0) {
					int index = l;
					while (true) {
						final char ch = charArray[index];
						int key;
						switch (l % 5) {
						case 0: {
							key = 115;
							break;
						}
						case 1: {
							key = 50;
							break;
						}
						case 2: {
							key = 6;
							break;
						}
						case 3: {
							key = 94;
							break;
						}
						default: {
							key = 14;
							break;
						}
						}
						charArray[index] = (char) (key ^ ch);
						++l;
						if (length != 0) {
							break;
						}
						index = length;
					}
					n = 1;
					continue;
				}
				if (length <= l) {
					final String decoded = new String(charArray).intern();
					switch (i) {
					case 0: {
						strings[j] = decoded;
						s = "";
						j = 2;
						i = 1;
						continue outer;
					}
					case 1: {
						strings[j] = decoded;
						s = "";
						j = 3;
						i = 2;
						continue outer;
					}
					case 2: {
						strings[j] = decoded;
						s = "";
						j = 4;
						i = 3;
						continue outer;
					}
					case 3: {
						strings[j] = decoded;
						s = "";
						j = 5;
						i = 4;
						continue outer;
					}
					case 4: {
						strings[j] = decoded;
						s = "";
						j = 6;
						i = 5;
						continue outer;
					}
					case 5: {
						strings[j] = decoded;
						s = "";
						j = 7;
						i = 6;
						continue outer;
					}
					case 6: {
						strings[j] = decoded;
						s = "";
						j = 8;
						i = 7;
						continue outer;
					}
					case 7: {
						strings[j] = decoded;
						s = "";
						j = 9;
						i = 8;
						continue outer;
					}
					case 8: {
						strings[j] = decoded;
						s = "";
						j = 10;
						i = 9;
						continue outer;
					}
					case 9: {
						strings[j] = decoded;
						s = "";
						j = 11;
						i = 10;
						continue outer;
					}
					case 10: {
						strings[j] = decoded;
						s = "";
						j = 12;
						i = 11;
						continue outer;
					}
					case 11: {
						strings[j] = decoded;
						s = "";
						j = 13;
						i = 12;
						continue outer;
					}
					case 12: {
						strings[j] = decoded;
						s = "";
						j = 14;
						i = 13;
						continue outer;
					}
					case 13: {
						strings[j] = decoded;
						s = "";
						j = 15;
						i = 14;
						continue outer;
					}
					case 14: {
						strings[j] = decoded;
						s = "";
						j = 16;
						i = 15;
						continue outer;
					}
					case 15: {
						strings[j] = decoded;
						s = "";
						j = 17;
						i = 16;
						continue outer;
					}
					case 16: {
						strings[j] = decoded;
						s = "";
						j = 18;
						i = 17;
						continue outer;
					}
					case 17: {
						strings[j] = decoded;
						s = "";
						j = 19;
						i = 18;
						continue outer;
					}
					case 18: {
						strings[j] = decoded;
						lookupStrings = strings;
						break outer;
					}
					default: {
						strings[j] = decoded;
						s = "";
						j = 1;
						i = 0;
						continue outer;
					}
					}
				}
				n = 0;
			}
		}
	}
	
	private void dispatchPush(PushData pushData) {
		if (pushData != null) {
			// Type 0 is not shown here: it reaches showRichPush through the handler after 500 ms.
			// Every other type is routed with mode 0, and the activity closes.
			switch(pushData.type) {
			case 0:
				Message msg = new Message();
				msg.what = 1;
				msg.obj = pushData;
				handler.sendMessageDelayed(msg, 500);
				break;
			default:
				Logger.notice(lookupStrings[1], new StringBuilder().append(lookupStrings[0]).append(pushData.type).toString());
				PushRouter.route(this, pushData, 0);
				finish();
				break;
			}
		} else {
			Logger.warn(lookupStrings[1], lookupStrings[2]);
			finish();
		}
	}

	/**
	 * Shows a delayed rich push in the full-screen layout; invoked from the handler.
	 */
	static void showRichPush(PushActivity activity, PushData pushData) {
		Logger.verbose(lookupStrings[1], lookupStrings[13]);
		if (pushData == null) {
			Logger.warn(lookupStrings[1], lookupStrings[2]);
			activity.finish();
		} else {
			RichPushData richPushData = (RichPushData) pushData;
			// Any other displayType returns without setting a content view or reporting.
			if (richPushData.displayType == 0) {
				activity.jumpType = richPushData.jumpType;
				int layoutId = activity.getResources().getIdentifier(lookupStrings[17], lookupStrings[16], activity.getPackageName());
				if (layoutId == 0) {
					Logger.fatal(lookupStrings[1], lookupStrings[12]);
					activity.finish();
				} else {
					activity.setContentView(layoutId);
					String url = richPushData.url;
					// When the URL fails the check, the message is routed instead of shown.
					if (!UrlChecker.isValidUrl(url)) {
						PushRouter.route(activity, pushData, 0);
						activity.finish();
					} else {
						String localPath = richPushData.localPath;
						// When fullScreen is false, the layout is shown without loading anything,
						// but action 1000 may still be reported.
						if (richPushData.fullScreen) {
							int viewId = activity.getResources()
									.getIdentifier(lookupStrings[14], lookupStrings[15], activity.getPackageName());
							if (viewId == 0) {
								Logger.fatal(lookupStrings[1], lookupStrings[18]);
								activity.finish();
								return;
							}
							activity.fullScreenView = activity.findViewById(viewId);
							// initModule must run before loadUrl so the view knows the activity
							// and the message.
							activity.fullScreenView.initModule(activity, pushData);
							// The local copy is used only when it exists after a table prefix is
							// removed and the Intent did not come from a notification.
							if (!TextUtils.isEmpty(localPath) && new File(localPath.replace(lookupStrings[19], "")).exists() && !activity.fromNotification) {
								activity.fullScreenView.loadUrl(localPath);
							} else {
								activity.fullScreenView.loadUrl(url);
							}
						}
						if (!activity.fromNotification) {
							ActionReporter.report(activity.msgId, 1000, null, activity);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Safe to call from any thread, because the refresh runs on the UI thread.
	 */
	public final void postUiUpdate() {
		this.runOnUiThread(new UiRefreshTask(this));
	}

	@SuppressWarnings("deprecation")
	public final void finishTaskIfTop() {
		// Finishes first, so for jumpType values other than 1 this is a plain finish.
		this.finish();

		if (1 == jumpType) {
			try {
				//判断是否是同一个task
				ActivityManager activityManager = (ActivityManager) getSystemService(lookupStrings[9]);
				// Reads the base and top activity of the first running task. When both print the
				// same, the task is sent home. Any exception, such as an empty task list, also
				// goes home.
				ComponentName componentName = activityManager.getRunningTasks(1).get(0).baseActivity;
				ComponentName topActivity = activityManager.getRunningTasks(1).get(0).topActivity;
				Logger.info(lookupStrings[1], new StringBuilder().append(lookupStrings[10]).append(componentName.toString()).toString());
				Logger.info(lookupStrings[1], new StringBuilder().append(lookupStrings[11]).append(topActivity.toString()).toString());
				if (componentName != null && topActivity != null) {
					if (topActivity.toString().equals(componentName.toString())) {
						StorageState.backToHome(this);
					}
				}	
			} catch (Exception e) {
				Logger.warn(lookupStrings[1], lookupStrings[8]);
				StorageState.backToHome(this);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Web history is consumed first. Only when the page cannot go back is 1006 reported and
		// the activity finished. The super call is never made here.
		if (fullScreenView != null && fullScreenView.webviewCanGoBack()) {
			fullScreenView.webviewGoBack();
			return;	
		}
		ActionReporter.report(msgId, 1006, null, this);
		finishTaskIfTop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent() != null) {
			try {
				// Read before dispatchPush, because showRichPush reads it later when the delayed
				// message runs.
				fromNotification = getIntent().getBooleanExtra(lookupStrings[4], false);
				PushData pushData = (PushData)getIntent().getSerializableExtra(lookupStrings[6]);
				if (pushData != null) {
					msgId = pushData.msgId;
					dispatchPush(pushData);
				} else {
					Logger.warn(lookupStrings[1], lookupStrings[7]);
					finish();
				}
			} catch (Exception e) {
				Logger.fatal(lookupStrings[1], lookupStrings[3]);
				e.printStackTrace();
				finish();
			}
		} else {
			Logger.warn(lookupStrings[1], lookupStrings[5]);
			finish();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			// setIntent makes later getIntent calls see the new message. The parsing below matches
			// onCreate.
			setIntent(intent);
			try {
				fromNotification = intent.getBooleanExtra(lookupStrings[4], false);
				PushData pushData = (PushData)intent.getSerializableExtra(lookupStrings[6]);
				if (pushData != null) {
					msgId = pushData.msgId;
					dispatchPush(pushData);
				} else {
					Logger.warn(lookupStrings[1], lookupStrings[7]);
					finish();
				}
			} catch (Exception e) {
				Logger.fatal(lookupStrings[1], lookupStrings[3]);
				e.printStackTrace();
				finish();
			}
		} else {
			Logger.warn(lookupStrings[1], lookupStrings[5]);
			finish();
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		if (fullScreenView != null) {
			fullScreenView.resume();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (fullScreenView != null) {
			fullScreenView.pause();
		}
	}
	
	@Override
	protected void onDestroy() {
		if (fullScreenView != null) {
			fullScreenView.destroy();
		}
		// Drops only pending messages with what 2 before the activity is destroyed.
		if (handler.hasMessages(2)) {
			handler.removeMessages(2);
		}
		super.onDestroy();
	}
}
