/*
 * Static bridge between the game's native layer, a channel SDK and a few device utilities. Channel
 * calls go to the IQdSDKAbstract set by init. Until init runs, the getters return fixed sentinels
 * and the void calls do nothing, so login, pay and user-info calls take effect only after it.
 * Login, logout and relogin events flow the other way, into native methods. The remaining helpers
 * copy text to the clipboard on the UI thread, locate external storage, and clear the app's
 * external data directory before restarting the process through an alarm.
 */
package org.cocos2dx.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.leju.zmr.DaltaTecMainActivity;

import java.io.File;

public class PlatformHelper
{
	/**
	 * Null until init stores an implementation; each SDK method checks it on every call, and a
	 * later init call replaces it.
	 */
	private static IQdSDKAbstract mSdk = null;
	private static final String TAG = PlatformHelper.class.getName();
	
	// ----------------------------平台渠道SDK调用-------------------
	public static String getPlatformAppId()
	{
		Log.d(TAG, "getPlatformAppId");
		// A fixed value; this method does not ask the SDK for it.
		return "0";
	}

	public static String getChannelId()
	{
		Log.d(TAG, "getChannelId");
		return "0";
	}
	
	public static String getError(String errCode)
	{
		Log.d(TAG, "getError");
		// Before init, callers get an explanatory message instead of the SDK's text for errCode.
		return mSdk != null ? mSdk._QdgetError(errCode) :  "[FATAL ERROR] Platform SDK is not inited yet.";
	}

	public static void logoutCallback()
	{
		Log.d(TAG, "native logoutCallback");
		// Forwards into native code; the native library declaring these methods must already be
		// loaded, or the call throws UnsatisfiedLinkError.
		nativeLogoutCallback();
	}

	private static native void nativeLogoutCallback();

	public static void reLogin()
	{
		Log.d(TAG, "native reLogin");
		nativeRelogin();
	}
	
	private static native void nativeRelogin();
	
	public static void loginResult(int result, String uid, String name,
			String token, String[] kv)
	{
		Log.d(TAG, "native loginResult");
		// Passes the login outcome and the extra strings in kv to native code unchanged.
		nativeLoginCallback(result, uid, name, token, kv);
	}
	
	private static native void nativeLoginCallback(int result, String uid, String name,
			String token, String[] kv);

	public static int getLoginState(String userId)
	{
		Log.d(TAG, "getLoginState");
		// -3 signals that no SDK has been set; any other value comes from the SDK.
		return mSdk != null ? mSdk._QdgetLoginState(userId) : -3;
	}
	
	public static void login(String channelKey, String userId, String sessionId, Object object)
	{
		Log.d(TAG, "login");

		if (mSdk != null)
		{
			mSdk._Qdlogin(channelKey, userId, sessionId, object);
		}
	}

	public static void logout(String userId)
	{
		Log.d(TAG, "logout");

		if (mSdk != null)
		{
			mSdk._Qdlogout(userId);
		}
	}

	public static void exit()
	{
		Log.d(TAG, "exit");

		if (mSdk != null)
			mSdk._Qdexit();
	}


	public static void openLogin()
	{
		Log.d(TAG, "openLogin");

		if (mSdk != null)
			mSdk._QdopenLogin();
	}
	
public static void openLogin(int extraParam)
{
		Log.d(TAG, "openLogin");

		if (mSdk != null)
			mSdk._QdopenLogin(extraParam);
	}

	public static void openPay(int channel,
			int orderId,
			int users,
			int gameCoins, // 游戏内货币数量
			int goodsCount,
			int money,// 单价
			String products,
			String productDescription,
			String extraInfo,
			String payNotifyUrl,
			float totalMoney,
			String roleId,
			String balance,
			String level,
			String ext1,
			String doubleCurrencyProductId){

		if (mSdk != null)
			mSdk._QdopenPay(channel, orderId, users, gameCoins, goodsCount, money, products, productDescription, extraInfo, payNotifyUrl, totalMoney, roleId, balance, level, ext1, doubleCurrencyProductId);
	}

	public static void openUserPanel()
	{

		if (mSdk != null)
			mSdk._QdopenUserPanel();
	}
	
	public static void setUserInfo(int current_level, int gender, int agen,
			String serverName, String serverId, String guildName, String guildId, int balance, String roleInfoTankVector) {
		
		if (mSdk != null)
		mSdk._QdsetUserInfo(current_level, gender, agen, serverName, serverId, guildName, guildId, balance, roleInfoTankVector);
	}

	public static void sendSDKStatistic(int infoType, String infoJson)
	{
		if (mSdk != null)
			mSdk._QdSendStatistic(infoType, infoJson);
	}


	public static String CallPlatformFunc(int callId, String params)
	{
		// A fixed empty result; callId and params are not used.
		return "";
	}
	// -----------------------------------------------------------------------
	
    /**
     * 将字符串内容拷贝到剪切板
     *
     */
	public static void CopyToClipBoard(final String msg)
	{
		Log.d(TAG, "CopyToClipBoard：" + msg);
		// Needs the main activity instance to exist; the clipboard write is posted to its UI
		// thread, so this method returns before the copy happens.
		final DaltaTecMainActivity instance = DaltaTecMainActivity.getInstance();
		instance.runOnUiThread(new Runnable()
		{
			public void run()
			{
				ClipboardManager clip = (ClipboardManager)instance.getSystemService(Context.CLIPBOARD_SERVICE);
				// msg is trimmed, so leading and trailing whitespace is not copied; a null msg
				// would throw on the UI thread.
				ClipData label = ClipData.newPlainText("Label", msg.trim());
				clip.setPrimaryClip(label);
			}
		});
	}

	/**
	 * Gets the sdcard path.
	 */
	public static String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();
		}

		// An empty string means storage is not mounted, and callers then build paths from the
		// root, such as "/Android/data/" plus the package name.
		return sdDir == null ? "" : sdDir.toString();
	}

	public static void clearCache()
	{
		String packageName = DaltaTecMainActivity.getContext().getPackageName();
		Log.i("", getSDPath()+"/Android/data/"+packageName);
		// For a storage root R and package P this targets R/Android/data/P, the app's own external
		// data directory.
		File file = new File(getSDPath()+"/Android/data/"+packageName);
		File[] fileList = file.listFiles();
		// listFiles() returns null when the directory does not exist
		if(fileList != null)
		{
			for(int i = 0;i < fileList.length;i++)
			{
				// The first entry that delete reports as failed stops the method before the
				// directory is removed and before any restart.
				if(!delete(fileList[i]))
				{
					Log.i("PlatformHelper", "清除缓存失败");
					return;
				}
				Log.i("PlatformHelper", "清除缓存成功");
			}
		}

		// delete also returns true for a path that does not exist, so the restart still runs when
		// the directory was already gone.
		if(!delete(file))
		{
			return;
		}

		restartApp();
	}

	public static void restartApp()
	{
		Context context = DaltaTecMainActivity.getContext();
		Intent intent = new Intent(context, DaltaTecMainActivity.class);
		// The alarm relaunches the main activity; request code 123456 identifies this
		// PendingIntent, so repeated calls replace the earlier alarm rather than adding another.
		PendingIntent restartIntent = PendingIntent.getActivity(
				context, 123456, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// RTC uses wall-clock time and does not wake the device; the 100 ms offset leaves time for
		// System.exit below to end the process first.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent); // 100毫秒钟后

		//关闭应用
		System.exit(0);
	}

	public static boolean delete(File file)
	{
		// Becomes true once the checks finish without an exception; the booleans from File.delete
		// are not consulted, so true means no exception was raised, not that the file is gone.
		boolean flag = false;
		try
		{
			if(file.exists())
			{
				if(file.isFile())
				{
					file.delete();
				}
				else if(file.isDirectory())
				{
					File[] files = file.listFiles();
					for(int i = 0;i < files.length;i++)
					{
						// Recurses depth-first so that each directory is emptied before its own
						// delete call, which fails on a non-empty directory.
						delete(files[i]);
					}
					file.delete();
				}
			}else
			{
				System.out.println("所删除的文件不存在！"+'\n');
			}
			flag =true;

		} catch (Exception e)
		{
			System.out.print("unable to delete the folder!");
		}
		return (flag);
	}



	public static void init(IQdSDKAbstract quickSDK){
		Log.d(TAG, "init");
		// Calls made before this point were no-ops or returned sentinels; from here on they reach
		// this implementation.
		mSdk = quickSDK;
	}

}
