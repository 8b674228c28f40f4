/*
 * Shows a push message's web page in a pop-up layout, using the message carried by the launching
 * Intent. onCreate either hands the Intent to ServiceHelper and closes, or reads a PushData, finds
 * a layout and WebView by resource name, wires a WebHelper, a chrome client and a
 * PopWebViewClient, and loads a local file or the message URL. The static webHelper is shared with
 * JsBridge: it is set in onCreate and onResume and cleared in onDestroy. launchPushActivity lets
 * the page pass the message on to PushActivity with a new URL. Each failure path shown ends in
 * finish().
 */
package cn.jpush.android.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.jpush.android.storage.ReflectUtil;
import cn.jpush.android.data.PushData;
import cn.jpush.android.data.RichPushData;
import cn.jpush.android.web.bridge.JsBridge;
import cn.jpush.android.web.bridge.JsWebChromeClient;
import cn.jpush.android.web.bridge.WebHelper;
import cn.jpush.android.service.ServiceHelper;
import cn.jiguang.log.Logger;
import cn.jpush.android.storage.StorageState;
import cn.jpush.android.tagalias.ActionReporter;
import cn.jpush.android.tagalias.UrlChecker;

import java.io.File;

public class PopWinActivity extends Activity{
	/**
	 * Table of 20 strings built once in the static block. Every extra key, resource name, log tag
	 * and log text in this class is read from it by index, so the order in which the block fills
	 * slots fixes what each index means.
	 */
	private static final String[] lookupStrings;
	/**
	 * Static, so only one helper exists at a time: a second instance overwrites it, and onDestroy
	 * of any instance sets it to null.
	 */
	public static WebHelper webHelper;
	private String msgId;
	private WebView webView;
	private PushData pushMessage = null;
	
	static {
		// Each outer pass takes the source string s, transforms every char in place, interns the
		// result and stores it at strings[j]. The switch on i then moves j and i to the next slot.
		// i starts at -1, so the default case fills slot 0 and sets j=1, i=0; case 0 fills slot 1,
		// and so on until case 18 fills slot 19.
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
			// An empty source skips the transform (n=1) and is stored at once. A single char runs
			// the transform first (n=0). Longer strings first pass the length check with l=0,
			// which fails, so n becomes 0 and the transform runs.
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
						// The key cycles through five values by position. For example, the char at
						// position 7 gives 7 % 5 = 2, so it is XORed with 92.
						switch (l % 5) {
						case 0: {
							key = 62;
							break;
						}
						case 1: {
							key = 125;
							break;
						}
						case 2: {
							key = 92;
							break;
						}
						case 3: {
							key = 28;
							break;
						}
						default: {
							key = 76;
							break;
						}
						}
						charArray[index] = (char) (key ^ ch);
						++l;
						// Stops after one char and returns to the length check with n=1, so each
						// char is transformed exactly once per pass.
						if (length != 0) {
							break;
						}
						index = length;
					}
					n = 1;
					continue;
				}
				// l reaches length only after every char has been transformed.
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
						// The last slot publishes the finished array and resets webHelper before
						// the block ends.
						lookupStrings = strings;
						PopWinActivity.webHelper = null;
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
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent() != null) {
			try {
				// When this flag is true, no UI is shown: ServiceHelper handles the Intent and the
				// activity closes.
				boolean notShow = getIntent().getBooleanExtra(lookupStrings[9], false);
				if (notShow) {
					ServiceHelper.getInstance();
					ServiceHelper.handleIntent(getApplicationContext(), getIntent());
					finish();
				} else {
					//获取推送信息
					pushMessage = (PushData)getIntent().getSerializableExtra(lookupStrings[0]);
					if (pushMessage != null) {
						msgId = pushMessage.msgId;
						// getIdentifier returns 0 when the host package has no resource with that
						// name, so the app must ship the layout and the WebView id.
						int id = getResources().getIdentifier(lookupStrings[8], lookupStrings[2], getPackageName());
						if (id == 0) {
							Logger.fatal(lookupStrings[14], lookupStrings[4]);
							finish();
							return;
						} else {
							setContentView(id);
							int webViewId = getResources().getIdentifier(lookupStrings[3], lookupStrings[7], getPackageName());
							if (webViewId == 0) {
								Logger.fatal(lookupStrings[14], lookupStrings[12]);
								finish();
								return;
								
							} else {
								webView = findViewById(webViewId);
								if (webView == null) {
									Logger.fatal(lookupStrings[14], lookupStrings[6]);
									finish();
									return;
								} else {
									webView.setScrollbarFadingEnabled(true);
									webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
									
                					final WebSettings settings = this.webView.getSettings();
                					settings.setDomStorageEnabled(true);
                					StorageState.configureSettings(settings);
                					StorageState.configureWebView(webView);
                					
									// A transparent background lets the pop-up layout show around
									// the page.
									webView.setBackgroundColor(Color.TRANSPARENT);
									//创建webHelper
									webHelper = new WebHelper(this, pushMessage);		
									
									//添加JS到js环境中
									if(Build.VERSION.SDK_INT >= 17)
									{
										Logger.debug(PopWinActivity.lookupStrings[14], PopWinActivity.lookupStrings[15]);
										this.injectJsBridge();
									}
									
									webView.setWebChromeClient(new JsWebChromeClient(PopWinActivity.lookupStrings[16], JsBridge.class, null, null));
									webView.setWebViewClient(new PopWebViewClient(this.pushMessage));
									
									JsBridge.setWebViewHelper(PopWinActivity.webHelper);
								}
							}
						}

						// Runs only when the view setup succeeded, because every failed branch
						// above returns. A PushData that is not a RichPushData throws here and is
						// caught below, which finishes the activity.
						RichPushData pushData = (RichPushData)pushMessage;
						String localPath = pushData.localPath;
						String url = pushData.url;
						Logger.info(PopWinActivity.lookupStrings[14], new StringBuilder().append(PopWinActivity.lookupStrings[10]).append(url).toString());
			
                		
						if (!UrlChecker.isValidUrl(url)) {
							finish();
						} else {
							// The existence check uses the path with a table prefix removed, but
							// the page is loaded from the unchanged localPath.
							if (!TextUtils.isEmpty(localPath) && new File(localPath.replace(PopWinActivity.lookupStrings[5], "")).exists()) {
                				this.webView.loadUrl(localPath);
                			} else {
                				this.webView.loadUrl(url);
                			}
                			
                			// Action 1000 is reported only when a page was loaded.
                			ActionReporter.report(this.msgId, 1000, null, this);
						}
					} else {
						Logger.warn(PopWinActivity.lookupStrings[14] , PopWinActivity.lookupStrings[11]);
						finish();
					}
				}
			} catch (Exception e) {
				Logger.fatal(lookupStrings[14], lookupStrings[1]);
				e.printStackTrace();
				finish();
			}
		} else {
			Logger.warn(lookupStrings[14], lookupStrings[13]);
			finish();
		}
	}
	
	
    @TargetApi(17)
    private void injectJsBridge()
    {
        try
        {
        	// Calls a WebView method named by the table, taking (Object, String). It passes
        	// webHelper and the same name given to JsWebChromeClient. A failure is only logged,
        	// and setup continues.
        	ReflectUtil.invokeMethod(webView, PopWinActivity.lookupStrings[19], new Class[] { Object.class, String.class }, new Object[] { webHelper, PopWinActivity.lookupStrings[16] });
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
            Logger.error(PopWinActivity.lookupStrings[14], new StringBuilder().append(PopWinActivity.lookupStrings[18]).append(ex.toString()).toString());
        }
    }
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Reports action 1006 after the default back handling.
		ActionReporter.report(msgId, 1006, null, this);
	}

	/**
	 * Does nothing before onCreate has set both the message and the view. For a rich message it
	 * finishes even when url is empty, but it starts PushActivity only for a non-empty url, after
	 * overwriting the message's url. A message of any other type is ignored.
	 */
	public final void launchPushActivity(String url)
	{
		if (pushMessage == null || webView == null) {  
			return;
		}
		if (pushMessage instanceof RichPushData) {
			if (!TextUtils.isEmpty(url)) {
				((RichPushData) pushMessage).url = url;
				Intent intent = new Intent(this, PushActivity.class);
				intent.putExtra(lookupStrings[0], pushMessage);
				intent.putExtra(lookupStrings[17], true);
				// NEW_TASK with CLEAR_TOP reuses an existing PushActivity, which then receives the
				// message through onNewIntent.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			finish();
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		if (webView != null) {
			if(Build.VERSION.SDK_INT >= 11)
			{
				webView.onResume();
			}
			// Puts the static helper back on JsBridge, which onDestroy of any instance sets to
			// null.
			JsBridge.setWebViewHelper(webHelper);
		}
		
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onPause() {
		super.onPause();
		if (webView != null && Build.VERSION.SDK_INT >= 11) {
			webView.onPause();
		}
	}
	
	@Override
	protected void onDestroy() {
		// The WebView is torn down before super.onDestroy, and the field is set to null so the
		// other methods' null checks skip it.
		if (webView != null) {
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
		// Clearing both references leaves no static path back to this finished activity.
		webHelper = null;
		JsBridge.setWebViewHelper(null);
		

		super.onDestroy();
	}
}
