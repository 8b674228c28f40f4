/*
 * Gathers device facts such as battery, network, MAC addresses, telephony ids, screen size and CPU
 * lines, and derives a lasting device id from them. It also checks that the push service, job
 * service, receivers and permissions are declared, and it sends push broadcasts, notifications,
 * alarms, jobs and wake locks. Ids pass through a chain of stores: resolveUdid tries the CoreInfo
 * cache, then a Settings.System value, then a file on external storage, and only then builds a
 * digest, writing the result back to the other stores. saveIds and resetIds write or blank all
 * stores together. Every literal comes from the strings table filled in the static initializer,
 * which class initialization runs before any method.
 */
package cn.jiguang.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;

import cn.jiguang.core.AppConfig;
import cn.jiguang.core.handler.HandlerHelper;
import cn.jiguang.core.report.ReportManager;
import cn.jiguang.core.report.WakeLockHolder;
import cn.jiguang.storage.CoreInfo;
import cn.jiguang.upload.SessionDispatcher;
import cn.jiguang.log.Logger;
import cn.jpush.android.service.AlarmReceiver;
import cn.jpush.android.service.PushJobService;
import cn.jpush.android.service.PushReceiver;
import cn.jpush.android.service.PushService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PushHelper {

	/**
	 * Receiver registered at run time by registerPushReceiver; null means this class has not
	 * registered one, which is what stops a second registration.
	 */
	private static PushReceiver pushReceiver;

	/**
	 * Table of 174 literals filled once by the static initializer; every log tag, action, key,
	 * permission and pattern in this class is read from it by index.
	 */
	private static final String[] strings;

	/**
	 * Set by resolveUdid to the matching IdSource constant minus one, so callers can tell which
	 * store produced the id; starts at 1 from the static initializer.
	 */
	public static int idType;

	/**
	 * Permissions initPushComponents treats as mandatory; it also appends the app's own permission
	 * here, and since the list is static that entry stays for later calls.
	 */
	private static final ArrayList<String> requiredPermissions;
    private static final ArrayList<String> warnPermissions;
    private static final ArrayList<String> optionalPermissions;

	/**
	 * Four values an id must neither equal nor start with to pass isAllowedId.
	 */
	private static List<String> blockedIds;
	/**
	 * Time the current wake lock was acquired, used by releaseWakeLock to log how long it was
	 * held; reset to 0 on release.
	 */
	private static long wakeLockStartTime = 0;

	/**
	 * Returns the battery level only while the device reports charging or full, and -1 otherwise
	 * or when context is null or the status cannot be read.
	 */
	public static int getBatteryLevel(Context context) {
		int batteryLevel = -1; 
		if (context == null) {
			return batteryLevel;
		}
		
        IntentFilter batteryLevelFilter = new IntentFilter(strings[42]); 
        Intent batteryStatus = null;
        try {
        	// Registering a null receiver only returns the last sticky broadcast for the filter,
        	// so nothing is left registered and no unregister call is needed.
        	batteryStatus = context.registerReceiver(null, batteryLevelFilter);
        } catch (SecurityException e) {
        	e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
		}
        
        if (batteryStatus != null) {
        	int status = batteryStatus.getIntExtra(strings[41],-1);
	        boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL);
	        if (isCharging) {
	        	batteryLevel = batteryStatus.getIntExtra(strings[43], -1);
	        }
		}
        
        return batteryLevel;
	}
	
	/**
	 * Returns the value stored under strings[49] in Settings.Secure, or "" when reading throws;
	 * the platform call itself may still yield null.
	 */
	public static String getAndroidId(Context context) {
        String androidId = "";
        
        try {
        	androidId = Settings.Secure.getString(context.getContentResolver(), strings[49]);
        } catch (SecurityException e) {
        } catch (Exception e) {}
        return androidId;
	}
	
    /**
     * Reads the MAC from the wifi service, only below API 23 and only when permission strings[61]
     * is granted; every other case, and any failure, gives "".
     */
    private static String getWifiMac(Context context) {
    	String mac = "";
    	if(Build.VERSION.SDK_INT < 23 && hasPermission(context, strings[61])) {
    		try {
    			WifiManager wifi = (WifiManager) context.getSystemService(strings[64]);
    			WifiInfo info = wifi.getConnectionInfo();
    			mac = info.getMacAddress();
    			Logger.debug(strings[8], strings[63] + mac);
    		} catch (Exception e) {
    			Logger.debug(strings[8], strings[62], e);
    		}
    	}
    	return mac;
    }
    
    /**
     * Finds the hardware address of the interface named strings[118] and formats it byte by byte;
     * a permission strings[61] that is missing leaves wifiEnabled false, so that case takes the
     * hash check below.
     */
    private static String getInterfaceMac(Context context) {
    	boolean wifiEnabled = false;
    	if(hasPermission(context, strings[61])) {
    		WifiManager wifiManager = (WifiManager) context.getSystemService(strings[64]);
        	wifiEnabled = wifiManager.isWifiEnabled();
    	}
		String mac = "";
        byte[] bytes = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The loop stops at the first interface with that name that has a non-empty hardware
            // address; interfaces without one are skipped.
            while (interfaces.hasMoreElements()) {
                NetworkInterface iF = interfaces.nextElement();
                
                if (strings[118].equalsIgnoreCase(iF.getName())) {
                    bytes = iF.getHardwareAddress();
                    
                    if (bytes == null || bytes.length == 0) {
                        continue;
                    }
                    
                    StringBuilder builder = new StringBuilder();
                    for (byte b : bytes) {
                        builder.append(String.format(strings[115], b));
                    }
                    
                    if (builder.length() > 0) {
                        // Drops the final character of the built string, so the result ends with
                        // the last formatted byte rather than whatever the format appends after
                        // it.
                        builder.deleteCharAt(builder.length() - 1);
                    }
                    mac = builder.toString();
                    Logger.debug(strings[8], strings[114] + mac);
                    break;
                }
            }
        } catch (Exception e) {
        	Logger.debug(strings[8], strings[113], e);
        }
        
        // Without an enabled wifi, the interface MAC is only kept when it matches the stored hash
        if (!wifiEnabled) {
        	String wifiMac = CoreInfo.getHashedWifiMac();
        	boolean matched = false;
        	if (!TextUtils.isEmpty(wifiMac) && !TextUtils.isEmpty(mac)) {
        		// Same lowercase-MAC-plus-model digest that getHashedMac produces, so a match
        		// means this MAC was seen before under the same device model.
        		String hashedMacMd5 = digestHex(mac.toLowerCase() + Build.MODEL);
        		matched = wifiMac.equals(hashedMacMd5);
        	}
        	if (matched) {
            	Logger.debug(strings[8], strings[116] + mac);
            } else {
            	Logger.debug(strings[8], strings[117] + mac);
            	mac = "";
            }
        }
        return mac;
    }
    
    /**
     * Tries the wifi service first, then the interface scan, and returns defaultValue when both
     * give an empty string.
     */
    public static String getMacOrDefault(Context context, String defaultValue) {
    	String macAddress = getWifiMac(context);
        if (TextUtils.isEmpty(macAddress)) {
            macAddress = getInterfaceMac(context);
        }
        return TextUtils.isEmpty(macAddress) ? defaultValue : macAddress;
    }
    
    /**
     * Returns null when no MAC is found, otherwise the digest of the lowercase MAC followed by
     * Build.MODEL; resolveFallbackId uses this as its third choice.
     */
    public static String getHashedMac(Context context) {
    	String hashMac = null;
        try {
        	String mac = getMacOrDefault(context, "");
            if (mac == null || mac.equals("")) {
                return hashMac;
            }
            Logger.info(strings[8], strings[173] + mac);
            hashMac = digestHex(mac.toLowerCase() + Build.MODEL);
        } catch (Exception e) {
        	Logger.info(strings[8], "", e);
        }
        return hashMac;
    }

    /**
     * Looks for a cached UUID in the strings[22] preferences, then in CoreInfo, then in the
     * external storage file; without mounted storage or the needed storage permissions on API 23
     * and up, it falls back to a preference-stored random UUID.
     */
    private static String getOrCreateUuid(Context context) {
    	Logger.debug(strings[8], strings[28]);
		
		String cachedId = context.getSharedPreferences(strings[22], Context.MODE_PRIVATE).getString(strings[21], null);
		if (StringUtils.isEmpty(cachedId)) {
			if (!isExternalStorageMounted()) {
				cachedId = getPreferenceUuid(context);
			} else {
		        cachedId = CoreInfo.getUuid(context);
		        if (TextUtils.isEmpty(cachedId)) {
		        	// Java binds && tighter than ||, so this reads as below API 23, or both
		        	// strings[25] and strings[24] granted.
		        	if(Build.VERSION.SDK_INT < 23 || hasPermission(context, strings[25]) && hasPermission(context, strings[24])) {
		        		cachedId = readOrCreateSdcardUuid(context);
		        	} else {
		        		cachedId = getPreferenceUuid(context);
		        	}
		        }
			}
		}
		
		return cachedId;
	}

	/**
	 * Returns the first line of the strings[79] file in the sdcard folder when present; otherwise
	 * makes a new id, stores it in CoreInfo first, and then tries to write it to that file, so a
	 * failed write still returns a usable id.
	 */
	private static String readOrCreateSdcardUuid(Context context) {
		String uuid = null;
		File file = null;
		FileOutputStream out = null;
		FileInputStream in = null;
		
		String filePath = getSdcardDir();
		String uuidPath = filePath == null ? null : filePath + strings[79];
		if (!StringUtils.isEmpty(uuidPath)) {
			file = new File(uuidPath);
		}
		
		try {
			if (file != null && file.exists()) {
				in = new FileInputStream(file);
				ArrayList<String> ids = FileUtils.readLines(in);
				if (ids.size() > 0) {
					uuid = ids.get(0);
					CoreInfo.setUuid(context, uuid);
					Logger.info(strings[8], strings[81] + uuid);
					return uuid;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The new id is a name-based UUID seeded by the current time in milliseconds, then passed
		// through StringUtils.encode before being stored.
		String seed = System.currentTimeMillis() + "";
		uuid = UUID.nameUUIDFromBytes(seed.getBytes()).toString();
		uuid = StringUtils.encode(uuid);
		CoreInfo.setUuid(context, uuid);
		try {
			// A null file means no external storage path was found; the id is still kept in
			// CoreInfo and returned.
			if (file == null) {
				Logger.error(strings[8], strings[83]);
				return uuid;
			}
			
			file.createNewFile();
			
		} catch (IOException e) {
			Logger.info(strings[8], strings[68], e);
			return uuid;
		}
		
		try {
			out = new FileOutputStream(file);
			out.write(uuid.getBytes());
			out.flush();
			Logger.info(strings[8], strings[80]);
			return uuid;
		} catch (IOException e) {
			Logger.info(strings[8], strings[82], e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e2) {}
			}
		}
		
		return uuid;
	}
	
	/**
	 * Reads the same preference key that getOrCreateUuid checks first, and on a miss stores a
	 * random UUID with a synchronous commit so the next call returns the same value.
	 */
	private static String getPreferenceUuid(Context context) {
    	String id;
        SharedPreferences settings = context.getSharedPreferences(strings[22], Context.MODE_PRIVATE);
        id = settings.getString(strings[21], null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(strings[21], id);
            editor.commit();
        }
        return id;
	}

    /**
     * Tells whether the permission is defined on the device at all, not whether it is granted; a
     * null context or empty name throws before the try block, so the caller receives the
     * IllegalArgumentException.
     */
    private static boolean hasPermissionInfo(Context context, String permission) {
    	if (context == null || TextUtils.isEmpty(permission)) {
    		throw new IllegalArgumentException(strings[58]);
    	}
    	boolean hasPermissionInfo = false;
    	try {
    		context.getPackageManager().getPermissionInfo(permission, PackageManager.GET_META_DATA);
    		hasPermissionInfo = true;
    	} catch (Throwable e) {
    		Logger.warnImportant(strings[8], strings[105] + e.getMessage());
    	}
    	return hasPermissionInfo;
    }
    
    /**
     * True only when an intent aimed at PushService resolves to a declared service in the
     * manifest.
     */
    public static boolean hasPushComponents(Context context) {
    	if(!hasServiceClass(context, PushService.class)) {
			return false;
		}
    	return true;
    }
    
	/**
	 * True when the declared process name of the service contains the package name, which holds
	 * for the default process and for process names that begin with the package name; an unknown
	 * service or a null process name gives false.
	 */
	private static boolean isServiceInProcess(Context context, String serviceName) {
		PackageManager pm = context.getPackageManager();
		ComponentName component = new ComponentName(context.getPackageName(), serviceName);
		try {
			ServiceInfo serviceInfo = pm.getServiceInfo(component, PackageManager.GET_META_DATA);
			Logger.verbose(strings[8], strings[57] + serviceInfo.processName);
			if (serviceInfo.processName.contains(context.getPackageName() + "")) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
            
		} catch (NullPointerException e) {
			Logger.verbose(strings[8], strings[56] + serviceName);
		}
		
		return false;
	}
    
    @SuppressLint("NewApi")
	private static boolean scheduleJob(Context context, JobInfo jobInfo) {
    	if (Build.VERSION.SDK_INT < 21) {
			return false;
		}
    	if (context == null || jobInfo == null) {
			return false;
		}
    	
    	// While jobs are not yet enabled, PushJobService must be declared and guarded by
    	// permission strings[111]; otherwise scheduling is refused before the scheduler is called.
    	if (!AppConfig.jobSchedulerEnabled) {
	    	try {
	    		PackageManager mgr = context.getPackageManager();
	    		ServiceInfo mInfo = mgr.getServiceInfo(
	    				new ComponentName(context.getPackageName(), PushJobService.class.getName()), PackageManager.GET_META_DATA);
	    		if (mInfo == null) {
	    			Logger.verbose(strings[8], strings[112] + PushJobService.class.getName());
	    			return false;
	    		}
	    		if(!strings[111].equals(mInfo.permission)) {
	    			Logger.verbose(strings[8], PushJobService.class.getName() + strings[107]);
	    			return false;
	    		}
	    	} catch (Throwable e) {
	    		Logger.verbose(strings[8], strings[112] + PushJobService.class.getName());
				return false;
			}
    	}
    	
    	try {
    		JobScheduler scheduler = (JobScheduler) context.getSystemService(strings[110]);
    		int result = scheduler.schedule(jobInfo);
    		// JobScheduler returns a positive result on success and zero on failure, so any
    		// non-positive value counts as a failed schedule.
    		if (result <= 0) {
    			Logger.verbose(strings[8], strings[106] + jobInfo.getId() + strings[108] + result );
    			return false;
    		}
    	} catch (Exception e) {
    		Logger.verbose(strings[8], strings[106] + jobInfo.getId() + strings[109] + e.getLocalizedMessage());
			return false;
		}
    	return true;
    }
    
	@SuppressLint("NewApi")
	public static boolean scheduleNetworkJob(Context context) {
    	if (Build.VERSION.SDK_INT < 24) {
    		return false;
    	}
		JobInfo.Builder builder = new JobInfo.Builder(123, new ComponentName(context, PushJobService.class));
		JobInfo jobInfo = builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build();
		return scheduleJob(context, jobInfo);
    }
    
	@SuppressLint("NewApi")
	public static boolean schedulePersistedJob(Context context) {
    	if (Build.VERSION.SDK_INT < 21) {
			return false;
		}
    	// Permission strings[121] is checked first because this job is persisted across reboots;
    	// id 124 keeps it apart from the network job and it waits for an unmetered network.
    	if(!hasPermission(context, strings[121])) {
    		return false;
    	}
    	JobInfo.Builder builder = new JobInfo.Builder(124, new ComponentName(context, PushJobService.class));
		JobInfo jobInfo = builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED).setPersisted(true).build();
		return scheduleJob(context, jobInfo);
    }

    /**
     * Returns null when the connectivity service is missing or no network is active.
     */
    public static NetworkInfo getActiveNetworkInfo(final Context context) {
    	ConnectivityManager conn = (ConnectivityManager) context.getSystemService(strings[14]);
        if (conn == null) {
            Logger.warn(strings[8], strings[153]);
            return null;
        }
        return conn.getActiveNetworkInfo();
    }
	
	/**
	 * Builds the same broadcast PendingIntent as scheduleAlarm, with request code 0 and the same
	 * target class, so the cancel matches the alarm that was set there.
	 */
	public static void cancelAlarm(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        
		try {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(strings[126]);
			alarmManager.cancel(pendingIntent);
		} catch (Exception e) {
			Logger.warn(strings[8], strings[141]);
		}
	}
	
	private static boolean hasServiceClass(Context context, Class<?> serviceClazz) {
		boolean res = false;
		try {
			List<ResolveInfo> resolveInfos = context.getPackageManager()
					.queryIntentServices(new Intent(context, serviceClazz), 0);
			if (!resolveInfos.isEmpty()) {
				res = true;
			}
		} catch (Throwable e) {
			Logger.warnImportant(strings[8], strings[132] + e.getMessage());
		}
		return res;
	}

	/**
	 * The intent carries only an action and no package, so a matching service in any installed
	 * package makes this true; the appAction argument is not read.
	 */
	private static boolean hasServiceAction(Context context, String action, boolean appAction) {
		boolean res = false;
		try {
			List<ResolveInfo> resolveInfos = context
					.getPackageManager().queryIntentServices(new Intent(action), 0);
			if (!resolveInfos.isEmpty()) {
				res = true;
			}
		} catch (Throwable e) {
			Logger.warnImportant(strings[8], strings[65] + e.getMessage());
		}
		return res;
	}

    /**
     * Resolves an explicit intent for the class, so it is true only when the receiver is declared
     * in the manifest.
     */
    private static boolean hasReceiverClass(Context context, Class<?> receiver) {
    	boolean res = false;
    	try {
    		List<ResolveInfo> resolveInfos = context.getPackageManager()
    				.queryBroadcastReceivers(new Intent(context, receiver), 0);
    		if(!resolveInfos.isEmpty()) {
    			res = true;
    		}
    	} catch (Throwable e) {
    		Logger.warnImportant(strings[8], strings[119] + e.getMessage());
    	}
    	return res;
    }
    
    /**
     * Checks by component name in this package; any failure, including a missing receiver, gives
     * false.
     */
    private static boolean hasReceiverComponent(Context context, String receiverName) {
    	boolean res = false;
    	try {
    		context.getPackageManager()
    				.getReceiverInfo(new ComponentName(context.getPackageName(), receiverName), PackageManager.GET_META_DATA);
    		res = true;
    	} catch (Throwable e) {
    		Logger.warnImportant(strings[8], strings[154] + e.getMessage());
    	}
    	return res;
    }
    
    /**
     * Looks for the named class among receivers of this package that match the action, comparing
     * the full class name exactly.
     */
    private static boolean hasReceiverAction(Context context, String clazzName, String action) {
    	boolean res = false;
    	try {
    		PackageManager pm = context.getPackageManager();
    		Intent intent = new Intent(action);
    		intent.setPackage(context.getPackageName());
    		for (ResolveInfo info : pm.queryBroadcastReceivers(intent, 0)) {
    			ActivityInfo actInfo = info.activityInfo;
    			if (actInfo != null) {
    				String clazz = actInfo.name;
    				if (clazz.equals(clazzName)) {
    					res = true;
    					break;
    				}
    			}
    		}
    	} catch(Throwable e) {
    		Logger.warnImportant(strings[8], strings[18] + e.getMessage());
    	}
    	return res;
    }
    
    /**
     * Every exception is caught, including the IllegalArgumentException raised here, so a null
     * context or empty permission just returns false.
     */
    public static boolean hasPermission(Context context, String permission) {
    	try {
    		if (context == null || TextUtils.isEmpty(permission)) {
        		throw new IllegalArgumentException(strings[58]);
        	}
	    	if (context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
	    		return true;
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return false;
    }
    
	public static void unregisterPushReceiver(Context context) {
        // Unregisters only when this class registered the receiver and no PushReceiver is declared
        // in the manifest; the field is cleared only when the unregister call succeeds.
        if (pushReceiver != null && !hasReceiverComponent(context, PushReceiver.class.getCanonicalName())) {
            try {
                context.unregisterReceiver(pushReceiver);
                pushReceiver = null;
            } catch (Exception e) {
            	Logger.error(strings[8], e.getMessage());
            }
        }
    }
	
	/**
	 * Registers one receiver instance under several filters; filters of a single receiver add up,
	 * so it gets each action. A second call only logs, and any failure returns false with the
	 * field possibly already set.
	 */
	private static boolean registerPushReceiver(Context context) {
        Logger.info(strings[8], strings[5]);
        try {
            if (pushReceiver == null) {
            	pushReceiver = new PushReceiver();
            	IntentFilter actionFilter = new IntentFilter(strings[7]);
            	context.registerReceiver(pushReceiver, actionFilter);
    
            	// jobSchedulerEnabled is read here, so initPushComponents must have set it through
            	// scheduleNetworkJob before calling this method.
            	if(!AppConfig.jobSchedulerEnabled) {
                    IntentFilter extraFilter = new IntentFilter(strings[0]);
                    context.registerReceiver(pushReceiver, extraFilter);
            	}
    
                IntentFilter schemeFilter = new IntentFilter(strings[1]);
                schemeFilter.addDataScheme(strings[2]);
                
                IntentFilter schemeFilter2 = new IntentFilter(strings[3]);
                schemeFilter2.addDataScheme(strings[2]);
                
                context.registerReceiver(pushReceiver, schemeFilter);
                context.registerReceiver(pushReceiver, schemeFilter2);
                
                // Priority 1000 and a category equal to the package name make this filter match
                // only broadcasts aimed at this app, and it runs early among ordered receivers.
                IntentFilter categoryFilter = new IntentFilter(strings[9]);
                categoryFilter.setPriority(1000);
                categoryFilter.addCategory(context.getPackageName());
                context.registerReceiver(pushReceiver, categoryFilter);
            } else {
                Logger.debugImportant(strings[8], strings[4]);
            }
            return true;
        } catch (Exception e) {
        	Logger.warnImportant(strings[8], strings[6] + e.getMessage());
            return false;
        }
    }
	
	/**
	 * True when any signing certificate has a subject equal to strings[131], or whose subject name
	 * contains all three fragments strings[129], strings[130] and strings[127]; any exception
	 * gives false.
	 */
	private static boolean verifySignature(Context context) {
		try {
			X500Principal expectedX500Principal = new X500Principal(strings[131]);
			String[] sPrincipalList = { strings[129], strings[130], strings[127] };

			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signatures = packageInfo.signatures;
			CertificateFactory certificateFactory = CertificateFactory.getInstance(strings[128]);

			for (Signature signature : signatures) {
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(signature.toByteArray());
				X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(byteArrayInputStream);
				boolean isSame = cert.getSubjectX500Principal().equals(expectedX500Principal);
				if (isSame) {
					return true;
				}

				String principalName = null;
				try {
					principalName = cert.getSubjectX500Principal().getName();
				} catch (Exception e) {}
				if (principalName != null &&
						principalName.contains(sPrincipalList[0]) &&
						principalName.contains(sPrincipalList[1]) &&
						principalName.contains(sPrincipalList[2])) {
					return true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		} catch (Throwable e) {}
		return false;
	}

	/**
	 * Returns the subscriber id when permission strings[59] is granted, else the given default; a
	 * failure also returns the default unchanged.
	 */
	public static String getImsi(Context context, String imsi) {
		try {
			if(hasPermission(context, strings[59])) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(strings[60]);
		    	imsi = tm.getSubscriberId();
		    }
        } catch (Exception e) {
        	e.printStackTrace();
		}
		
		return imsi;
	}
	
	/**
	 * Same pattern as getImsi: the SIM serial with permission strings[59], otherwise the caller's
	 * default.
	 */
	public static String getSimSerial(Context context, String simserial) {
		try {
			if(hasPermission(context, strings[59])) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(strings[60]);
		    	simserial = tm.getSimSerialNumber();
		    }
        } catch (Exception e) {
        	e.printStackTrace();
		}
		return simserial;
	}
	
	/**
	 * Same pattern: the device id from TelephonyManager with permission strings[59], otherwise the
	 * caller's default, which callers pass as "" or null.
	 */
	public static String getImei(Context context, String imei) {
		try {
			if(hasPermission(context, strings[59])) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(strings[60]);
	            imei = tm.getDeviceId();
		    }
        } catch (Exception e) {
        	e.printStackTrace();
		}
		return imei;
	}
	
	/**
	 * Returns the external storage path with strings[29] appended, or null when the path cannot be
	 * read; every sdcard id file used here lives in this folder.
	 */
	private static String getSdcardDir() {
		String sdDir = null;
		try {
			sdDir = Environment.getExternalStorageDirectory().getPath();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (Exception e) {}
		if(!StringUtils.isEmpty(sdDir)) {
			sdDir += strings[29];
		}
		return sdDir;
	}
	
	/**
	 * Path of the udid file read by readIdFile and written by writeIdToSdcard; null when there is
	 * no storage path.
	 */
	private static String getIdFilePath() {
		String sdDir = getSdcardDir();
		return sdDir == null ? null : sdDir + strings[69];
	}
	
	/**
	 * Compares the current IMEI with the stored one by pattern class and, depending on the result,
	 * checks the stored pairs in CoreInfo; a mismatch clears every stored id through resetIds.
	 */
	public static void checkIdChange(Context context) {
		if (CoreInfo.isIdCheckDisabled()) {
			return;
		}
		
		String imei = getImei(context, "");
		String eid = CoreInfo.getStoredImei();
		
		String androidId = getAndroidId(context);
		androidId = StringUtils.isEmpty(androidId) ? "" : androidId;
		String mac = getMacOrDefault(context, "");
		mac = StringUtils.isEmpty(mac) ? "" : mac;
		
		int typeOfEid = classifyId(eid);
		int typeOfImei = classifyId(imei);
		
		boolean resetIds;
		// With both ids classified, a class 1 and class 2 pair never resets, and since types are
		// only 1 or 2 here, that covers all unequal cases. Equal types use the IMEI and Android id
		// pair when the values match, and the Android id and MAC pair when they differ.
		if (typeOfEid != 0 && typeOfImei != 0) {
			resetIds = (typeOfEid != 1 || typeOfImei != 2) && (typeOfEid != 2 || typeOfImei != 1)
					&& (typeOfEid != typeOfImei || (imei.equals(eid)
							? !CoreInfo.isSameImeiAndAndroidId(imei, androidId)
							: !CoreInfo.isSameAndroidIdAndMac(androidId, mac)));
		} else {
			// If either IMEI is empty or unclassified, only the Android id and MAC pair decides.
			resetIds = !CoreInfo.isSameAndroidIdAndMac(androidId, mac);
		}
		
		if (resetIds) {
			resetIds(context);
		}
	}

	/**
	 * Clears CoreInfo, then blanks the Settings.System value and rewrites the sdcard file with an
	 * empty id, so resolveUdid cannot bring back the old id from either store, and then reports
	 * the change.
	 */
	public static void resetIds(final Context context) {
		Logger.debug(strings[8], strings[120]);
		CoreInfo.clearIds();
		writeSystemSettingId(context, "");
		persistIdFile(context, "");
		ReportManager.getInstance().reportDeviceChange(context);
	}
	
	/**
	 * Sets an exact-window wake-up alarm one interval ahead on API 19 and up, which fires once;
	 * older releases get an inexact repeating alarm. An interval of 290 seconds gives 290000 ms.
	 */
	public static void scheduleAlarm(Context context) {
		Logger.debug(strings[8], strings[122]);
		
    	long intervalTime = CoreInfo.getAlarmInterval() * 1000;
        long firstTime = System.currentTimeMillis() + intervalTime;
        Logger.info(strings[8], strings[123] + intervalTime + strings[124]);
        
        Intent report = new Intent(context, AlarmReceiver.class);
        // Request code 0 and the same target match cancelAlarm, and setting a new alarm with an
        // equal PendingIntent replaces the earlier one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, report, 0);
        
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(strings[126]);
        try {
	        if (Build.VERSION.SDK_INT >= 19) {
				alarmManager.setWindow(AlarmManager.RTC_WAKEUP, firstTime, 0, pendingIntent);
			}else {
				alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstTime, intervalTime, pendingIntent);
			}
        } catch (Exception e) {
        	Logger.warnImportant(strings[8], strings[125] + e.getMessage());
        }
	}

	/**
	 * Checks in order that the push service is declared, records whether it runs in the app
	 * process, enables jobs when the network job can be scheduled, then checks the service action,
	 * the receivers and the app permission; each required failure returns false.
	 */
	public static boolean initPushComponents(Context context) {
    	Logger.debugImportant(strings[8], strings[166]);
    	
    	if(SessionDispatcher.getInstance().isEnabled()) {
    		
    		// When the dispatcher is disabled this whole block is skipped and only the permission
    		// lists below are checked.
    		if(!hasServiceClass(context, PushService.class)) {
				Logger.errorImportant(strings[8], strings[112] + PushService.class.getCanonicalName());
				return false;
			}
    		if(isServiceInProcess(context, PushService.class.getCanonicalName())) {
    			Logger.verbose(strings[8], strings[164]);
				AppConfig.serviceInAppProcess = true;
			}else {
				Logger.verbose(strings[8], strings[171]);
				AppConfig.serviceInAppProcess = false;
			}
    		// The job result decides AppConfig.jobSchedulerEnabled; this must come before
    		// registerPushReceiver, which reads the flag to decide on one of its filters.
    		if(scheduleNetworkJob(context)) {
    			Logger.verbose(strings[8], strings[161]);
    			AppConfig.jobSchedulerEnabled = true;
    		}else {
    			Logger.verbose(strings[8], strings[168]);
    			AppConfig.jobSchedulerEnabled = false;
    		}
    		
    		if(!hasServiceAction(context, strings[170], false)) {
    			Logger.errorImportant(strings[8], strings[163]);
    			return false;
    		}
    		
    		if(!CoreInfo.isReceiverCheckDisabled(context)) {
    			HandlerHelper.setEnabled(context, true);
    			if (!hasReceiverClass(context, AlarmReceiver.class)) {
        			Logger.errorImportant(strings[8], strings[160] + AlarmReceiver.class.getCanonicalName());
        			return false;
        		}
        		// A PushReceiver missing from the manifest is not fatal: it is registered at run
        		// time instead, and only a failed registration stops initialization.
        		if (!hasReceiverClass(context, PushReceiver.class)) {
        			Logger.errorImportant(strings[8], strings[160] + PushReceiver.class.getCanonicalName());
        			if(!PushHelper.registerPushReceiver(context)) {
        				return false;
        			}
        		}
        		if (PushHelper.hasReceiverAction(context, PushReceiver.class.getCanonicalName(), strings[159])) {
        			Logger.warnImportant(strings[8], strings[156]);
        		}
    		}
    		
			// The app must define a permission named after its own package plus strings[167];
			// hasPermissionInfo checks that it exists, and it is then added to the required list
			// so the loop below also checks it is granted.
			String permissionName = context.getPackageName() + strings[167];
    		if(!hasPermissionInfo(context, permissionName)) {
    			Logger.errorImportant(strings[8], strings[157] + permissionName);
    			return false;
    		}
    		
    		requiredPermissions.add(permissionName);
    	}
    	
    	for(String name : requiredPermissions) {
			if (!hasPermission(context.getApplicationContext(), name)) {
    			Logger.errorImportant(strings[8], strings[169] + name);
    			return false;
    		}
		}
    	
    	// Below API 23, permissions strings[25] and strings[39] are also required; on newer
    	// releases they are not checked here.
    	if(Build.VERSION.SDK_INT < 23) {
    		if (!hasPermission(context.getApplicationContext(), strings[25])) {
    			Logger.errorImportant(strings[8], strings[165]);
    			return false;
    		}
    		if (!hasPermission(context.getApplicationContext(), strings[39])) {
    			Logger.errorImportant(strings[8], strings[172]);
    			return false;
    		}
    	}
    	
    	// Missing permissions in the warn and optional lists are only logged and never fail
    	// initialization.
    	for(String name : warnPermissions) {
			if (!hasPermission(context.getApplicationContext(), name)) {
    			Logger.warn(strings[8], strings[158] + name);
    		}
		}
    	
    	for(String name : optionalPermissions) {
			if (!hasPermission(context.getApplicationContext(), name)) {
    			Logger.warn(strings[8], strings[158] + name + strings[162]);
    		}
		}
    	
    	return true;
    }

    /**
     * True only when an active network exists and reports itself connected; any failure gives
     * false.
     */
    public static boolean isNetworkAvailable(final Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(strings[14]);
            NetworkInfo currentNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (currentNetworkInfo != null && currentNetworkInfo.isConnected()) {
                return true;
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return false;
    }
    
	/**
	 * Returns the active network's type name with its subtype name appended when non-empty, or
	 * strings[13] when there is no active network, no type name, or an error.
	 */
	public static String getNetworkType(final Context context) {
    	String networkType = strings[13];
    	try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(strings[14]);
            NetworkInfo currentNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (currentNetworkInfo == null) {
            	return networkType;
            }
            
            networkType = currentNetworkInfo.getTypeName();
            String extraInfo = currentNetworkInfo.getSubtypeName();
            if(networkType == null) {
            	networkType = strings[13];
            }else if(!StringUtils.isEmpty(extraInfo)){
            	networkType += "" + extraInfo;
            }
        } catch (Exception e) {
        	e.printStackTrace();
        	networkType = strings[13];
        }
        return networkType;
    }
	 
	/**
	 * Returns the first non-loopback IPv4 address in the order the interfaces are enumerated, or
	 * "" when none is found or enumeration fails.
	 */
	public static String localIpAddress() {
    	try {
			for (Enumeration<NetworkInterface> enNetI = NetworkInterface.getNetworkInterfaces(); enNetI.hasMoreElements();) {
				NetworkInterface netI = enNetI.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = netI.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (inetAddress.isLoopbackAddress()) {
						continue;
					} else if (inetAddress instanceof Inet4Address) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			Logger.warn(strings[8], strings[78]);
			e.printStackTrace();
		}
		return "";
    }

	/**
	 * Packs three numeric parts into one int, the major part shifted 16 bits and the minor part 8.
	 * Parts 3, 4, 5 give 5 + 196608 + 1024 = 197637. A null input, fewer than three parts or a
	 * non-number returns 0.
	 */
	public static int parseVersionCode(String version) {
		try {
			String[] parts = version.split(strings[73]);
			int major = Integer.parseInt(parts[0]);
			int minor = Integer.parseInt(parts[1]);
			return Integer.parseInt(parts[2]) + ((major << 16) + (minor << 8));
		} catch (RuntimeException e) {
			return 0;
		}
	}
	
	/**
	 * Returns false only when property strings[147] equals strings[148], strings[146] is non-empty
	 * and strings[142] starts with strings[145]; every other combination, including unreadable
	 * properties, returns true.
	 */
	public static boolean isNotEmulator(Context context) {
		String firstProperty = PropertyReader.get(context, strings[147]);
		Logger.debug(strings[8], strings[143] + firstProperty);
		
		String secondProperty = PropertyReader.get(context, strings[146]);
		if(!TextUtils.isEmpty(firstProperty) && (strings[148].equals(firstProperty)) && !TextUtils.isEmpty(secondProperty)) {
			String thirdProperty = PropertyReader.get(context, strings[142]);
			if(!TextUtils.isEmpty(thirdProperty) && thirdProperty.startsWith(strings[145])) {
				Logger.warn(strings[8], strings[144]);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Concatenates, from every line of file strings[20] that contains strings[19], the trimmed
	 * text after the index found on that line; a missing file or a read error gives what was
	 * collected so far.
	 */
	public static String readCpuSerial() {
		StringBuffer cpuInfo = new StringBuffer();
		boolean exist = new File(strings[20]).exists();
		if(exist) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(new File(strings[20])));
				String line;
				while((line = reader.readLine()) != null) {
					if(line.contains(strings[19])) {
						int index = line.indexOf("");
						if(index >= 0 && index < line.length() - 1) {
							cpuInfo.append(line.substring(index+1).trim());
						}
					}
				}
				reader.close();
			} catch (IOException e) {}
		}
		return cpuInfo.toString();
	}
	
	/**
	 * Diagonal in inches: the square root of the squared width and height, each in pixels divided
	 * by its dpi. 1080 by 1920 at 480 dpi gives sqrt(2.25² + 4²) ≈ 4.59.
	 */
	public static double getScreenSizeInches(Context context) {
		Point screenSize= new Point();
		// Only an Activity can give the real display size including system bars; other contexts
		// fall back to the resource display metrics below.
		if(context instanceof Activity) {
			Activity activity = (Activity) context;
			Display display = activity.getWindowManager().getDefaultDisplay();
			if(Build.VERSION.SDK_INT >= 17) {
				display.getRealSize(screenSize);
			}else if(Build.VERSION.SDK_INT >= 13) {
				display.getSize(screenSize);
			}else {
				screenSize.x = display.getWidth();
				screenSize.y = display.getHeight();
			}
			Logger.debug(strings[8], strings[35] + screenSize.x + strings[33] + screenSize.y);
		}
		DisplayMetrics dm = context.getResources().getDisplayMetrics(); 
		Logger.debug(strings[8], strings[31] + dm.xdpi + strings[30] + dm.ydpi);
		
		double w;
		double h;
		if(context instanceof Activity) {
			w = Math.pow((screenSize.x/dm.xdpi), 2);
			h = Math.pow((screenSize.y/dm.ydpi), 2);
		}else {
			Logger.debug(strings[8], strings[36] + dm.widthPixels + strings[34] + dm.heightPixels);
			w = Math.pow((dm.widthPixels/dm.xdpi), 2);
			h = Math.pow((dm.heightPixels/dm.ydpi), 2);
		}
		double screenInches = Math.sqrt(w + h);
		Logger.debug(strings[8], strings[32] + screenInches);
		
		return screenInches;
	}
	
    /**
     * Compares the external storage state with strings[104]; only an exact match counts as
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
    	boolean result = Environment.getExternalStorageState().equals(strings[104]);
    	if(!result) {
    		Logger.debug(strings[8], strings[103]);
    	}
		return result;
	}

	/**
	 * Returns 0 for an empty id, an id matching strings[96] or one matching no pattern, 1 for
	 * strings[101] and 2 for strings[99]; the patterns are tried in that order and the first match
	 * wins.
	 */
	private static int classifyId(String id) {
		int eidType = 0;
    	
    	if (StringUtils.isEmpty(id)) {
			Logger.warn(strings[8], strings[97]);
		} else if (Pattern.matches(strings[96], id)) {
			Logger.info(strings[8], strings[100]);
		} else if (Pattern.matches(strings[101], id)) {
			Logger.info(strings[8], strings[98]);
			eidType = 1;
		} else if (Pattern.matches(strings[99], id)) {
			Logger.info(strings[8], strings[102]);
			eidType = 2;
		}
    	
    	return eidType;
    }
    
    /**
     * Returns the stored device id, replacing it with a freshly resolved one when it is empty or
     * fails isAllowedId; the replacement is stored even when it is "".
     */
    public static String getStoredDeviceId(Context context) {
    	String deviceId = CoreInfo.getDeviceId(context);
    	if (StringUtils.isEmpty(deviceId) || !isAllowedId(deviceId)) {
			deviceId = resolveFallbackId(context);
			CoreInfo.setDeviceId(context, deviceId);
		}
    	return deviceId;
    }
    
    /**
     * An id passes only if it has at least 10 characters and neither equals nor starts with any
     * entry of blockedIds; a 9-character id always fails.
     */
    private static boolean isAllowedId(String id) {
    	if (StringUtils.isEmpty(id)) {
			return false;
		}
		if (id.length() < 10) {
			return false;
		}
		for (int i = 0; i < blockedIds.size(); i++) {
			if (id.equals(blockedIds.get(i))) {
				return false;
			}
			if (id.startsWith(blockedIds.get(i))) {
				return false;
			}
		}
		return true;
	}
    
    /**
     * Picks the first usable source: an allowed IMEI, then an allowed Android id not equal to
     * strings[66] ignoring case, then an allowed hashed MAC, then the stored or created UUID. Any
     * exception jumps straight to the UUID.
     */
    private static String resolveFallbackId(Context context) {
    	String fallbackId = "";
    	try {
    		String imei = getImei(context, "");
    		if (!isAllowedId(imei)) {
    			String androidId = getAndroidId(context);
    			if (!StringUtils.isEmpty(androidId) && isAllowedId(androidId) && 
    				!strings[66].equals(androidId.toLowerCase(Locale.getDefault()))) {
    				fallbackId = androidId;
    			} else {
    				fallbackId = getHashedMac(context);
					if (StringUtils.isEmpty(fallbackId) || !isAllowedId(fallbackId)) {
						fallbackId = getOrCreateUuid(context);
						if (fallbackId == null) {
							fallbackId = "";
						}
					}
    			}
    		} else {
    			fallbackId = imei;
    		}
		} catch (Exception e) {
			Logger.info(strings[8], "", e);
			fallbackId = getOrCreateUuid(context);
		}
    	return fallbackId;
    }

    /**
     * Resolves the udid from the CoreInfo cache, the Settings.System value, the sdcard file, or a
     * new digest, in that order. Each later source found is copied into the stores that missed,
     * and idType records which source won.
     */
    public static String resolveUdid(Context context) {
    	String udid = null;
    	String cachedUdid = CoreInfo.getUdid();
    	if (!StringUtils.isEmpty(cachedUdid)) {
    		idType = IdSource.CACHED - 1;
    		udid = cachedUdid;
    	} else {
    		// The empty cached value is passed as the default, so without the settings permission
    		// the result stays empty and the next source is tried.
    		String settingId = readSystemSettingId(context, cachedUdid);
    		if (!StringUtils.isEmpty(settingId)) {
    			idType = IdSource.SETTINGS - 1;
    			persistIdFile(context, settingId);
    			CoreInfo.setUdid(settingId);
    			udid = settingId;
    		} else {
    			// The file is read only with mounted storage and permission strings[25]; from API
    			// 23, permission strings[24] is also needed.
    			if (!isExternalStorageMounted()) {
    				Logger.error(strings[8], strings[23]);
    			} else if (hasPermission(context, strings[25]) && (Build.VERSION.SDK_INT < 23
    					|| hasPermission(context, strings[25]) && hasPermission(context, strings[24]))) {
    				udid = readIdFile();
    			}
    			if (!StringUtils.isEmpty(udid)) {
    				idType = IdSource.SDCARD - 1;
    				writeSystemSettingId(context, udid);
    				CoreInfo.setUdid(udid);
    			} else {
    				// The IMEI is included only below API 23; the random UUID makes each generated
    				// id unique even when the hardware values are all empty.
    				String imei = Build.VERSION.SDK_INT < 23 ? getImei(context, udid) : "";
    				String androidId = getAndroidId(context);
    				String mac = getMacOrDefault(context, "");
    				String randomId = UUID.randomUUID().toString();
    				udid = digestHex(imei + androidId + mac + randomId);
    				// An empty digest means hashing failed, so the bare random UUID is stored
    				// instead.
    				if (StringUtils.isEmpty(udid)) {
    					udid = randomId;
    				}
    				CoreInfo.setUdid(udid);
    				idType = IdSource.GENERATED - 1;
    				writeSystemSettingId(context, udid);
    				persistIdFile(context, udid);
    			}
    		}
    	}
    	return udid;
    }
    
    /**
     * An empty id is ignored; otherwise the same value goes to Settings.System, the sdcard file
     * and the CoreInfo cache, the three stores resolveUdid reads.
     */
    public static void saveIds(Context context, String deviceId) {
    	if (!StringUtils.isEmpty(deviceId)) {
			writeSystemSettingId(context, deviceId);
			persistIdFile(context, deviceId);
			CoreInfo.setUdid(deviceId);
		}
    }
    
    /**
     * Returns the id written to the sdcard file, or null when storage is not mounted, a permission
     * is missing or the write fails.
     */
    private static String persistIdFile(Context context, String deviceId) {
    	String writeResult = null;
    	boolean isExternalStorageMounted = isExternalStorageMounted();
		if (!isExternalStorageMounted) {
			return writeResult;
		}
		boolean canWriteSdcard = false;
		if (Build.VERSION.SDK_INT < 23) {
			canWriteSdcard = hasPermission(context, strings[25]);
		}else {
			if (hasPermission(context, strings[25]) && hasPermission(context, strings[24])) {
				canWriteSdcard = true;
			}
		}
		if (canWriteSdcard) {
			writeResult = writeIdToSdcard(deviceId);
		}
    	return writeResult;
    }
    
    /**
     * Reads the strings[38] value only when permission strings[39] is granted; otherwise, or on
     * failure, the passed default comes back.
     */
    private static String readSystemSettingId(Context context, String settingId) {
		boolean canWriteSystemSetting = hasPermission(context, strings[39]);
		if (canWriteSystemSetting) {
			try {
				ContentResolver contentResolver = context.getContentResolver();
				settingId = Settings.System.getString(contentResolver, strings[38]);
			} catch (Exception ex) {
				Logger.error(strings[8], strings[155]);
			}
		}
    	return settingId;
    }
    
    /**
     * Returns the stored value when Settings.System accepts it, otherwise null; without permission
     * strings[39] nothing is written.
     */
    private static String writeSystemSettingId(Context context, String settingId) {
    	boolean canWriteSystemSetting = hasPermission(context, strings[39]);
		if (canWriteSystemSetting) {
			try {
				ContentResolver contentResolver = context.getContentResolver();
				if (Settings.System.putString(contentResolver, strings[38], settingId)) {
					return settingId;
				}
			} catch (Exception ex) {
				Logger.error(strings[8], strings[37]);
			}
		}
    	return null;
    }
    
    /**
     * Returns the first line of the udid file, or null when there is no storage path, no file or a
     * read error.
     */
    private static String readIdFile() {
    	String sdcardId = null;
    	String filePath = getIdFilePath();
		if (StringUtils.isEmpty(filePath)) {
			Logger.errorImportant(strings[8], strings[26]);
			return sdcardId;
		}
    	FileInputStream in = null;
		File file = new File(filePath);
		boolean isExist = file.exists();
		if (isExist) {
			try {
				in = new FileInputStream(file);
				ArrayList<String> fileIds = FileUtils.readLines(in);
				if (fileIds.size() > 0) {
					sdcardId = fileIds.get(0);
					Logger.info(strings[8], strings[27] + sdcardId);
				}
			} catch (Exception ex) {}
		}
		
    	return sdcardId;
    }
    
	/**
	 * Replaces the udid file with one holding only deviceId, encoded with the platform's default
	 * charset, and returns deviceId on success or null at any failed step.
	 */
	private static String writeIdToSdcard(String deviceId) {

		FileOutputStream out = null;
		File file = null;
		boolean isExist = false;
		
		String sdcardDir = getSdcardDir();
		if (StringUtils.isEmpty(sdcardDir)) {
			Logger.error(strings[8], strings[70]);
			return null;
		} else {
			File dir = new File(sdcardDir);
			if (!dir.exists()) {
				try {
					// mkdir creates only the last folder level, so this works only when the
					// storage root already exists.
					dir.mkdir();
				} catch (Exception e) {
					Logger.info(strings[8], strings[71], e);
				}
			}
		}
		if (!StringUtils.isEmpty(getIdFilePath())) {
			file = new File(sdcardDir + strings[69]);
		} else {
			Logger.errorImportant(strings[8], strings[26]);
			return null;
		}
		
		isExist = file.exists();
		if (isExist) {
			// The old file is deleted first so the new id is not appended to a previous one;
			// readIdFile takes only the first line.
			try {
				file.delete();
			} catch (SecurityException e) {
				return null;
			}
		}
		
		try {
			isExist = file.createNewFile();
		} catch (IOException e) {
			Logger.info(strings[8], strings[68], e);
			return null;
		}
		
		try {
			out = new FileOutputStream(file);
			out.write(deviceId.getBytes());
			out.flush();
			Logger.info(strings[8], strings[67]);
			return deviceId;
		} catch (IOException e) {
			Logger.info(strings[8], strings[72], e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {}
			}
		}

		return null;
	}

	/**
	 * Joins OS release and SDK level, a system property, model, device, cached CPU info, package
	 * name, a system-app flag and the screen resolution with separator strings[137]; empty values
	 * become a space so each field keeps its place.
	 */
	public static String buildUserAgent(Context context, final String packageName) {

		String osVersion = Build.VERSION.RELEASE + "" + Integer.toString(Build.VERSION.SDK_INT);
		String propertyValue = PropertyReader.get(context, strings[134], strings[138]);
		if (TextUtils.isEmpty(propertyValue)) {
			propertyValue = " ";
		}
		String buildModel = Build.MODEL;
		if (TextUtils.isEmpty(buildModel)) {
			buildModel = " ";
		}
		String buildDevice = Build.DEVICE;
		if (TextUtils.isEmpty(buildDevice)) {
			buildDevice = " ";
		}
		String simpleCPUInfo = CoreInfo.getCpuInfo();
		if (StringUtils.isEmpty(simpleCPUInfo)) {
			simpleCPUInfo = " ";
		}

		ApplicationInfo app = context.getApplicationInfo();
		String sourceDir = app.sourceDir;
		boolean isSystemApp = false;
		if (StringUtils.isEmpty(sourceDir)) {
			Logger.error(strings[8], strings[140]);
		} else {
			Logger.debug(strings[8], strings[139] + sourceDir);
			// The system-app flag is 1 only when the APK path starts with strings[133]; a path
			// with another prefix gives 0 too, with an extra log line.
			if (sourceDir.startsWith(strings[133])) {
				isSystemApp = true;
			} else if (sourceDir.startsWith(strings[136])) {
				isSystemApp = false;
			} else {
				Logger.info(strings[8], strings[135]);
			}
		}

		StringBuilder ua = new StringBuilder().append(osVersion).append(strings[137])
				.append(buildModel).append(strings[137]).append(propertyValue).append(strings[137])
				.append(buildDevice).append(strings[137])
				.append(simpleCPUInfo).append(strings[137])
				.append(packageName).append(strings[137])
				.append(isSystemApp ? 1 : 0).append(strings[137]).append(getScreenResolution(context));

		return ua.toString();
	}

    /**
     * Falls back to strings[40] when no display metrics are available.
     */
    public static String getScreenResolution(Context context) {
		String resultString = strings[40];

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		if (dm != null) {
			resultString = dm.widthPixels + "" + dm.heightPixels;
		}
		return resultString;
	}

	/**
	 * Prefers AppConfig.configValue and otherwise reads the manifest meta-data key strings[95];
	 * the result is null when neither supplies a value.
	 */
	public static String getConfigValue(Context context) {
		String value = AppConfig.configValue;
		if (StringUtils.isEmpty(value)) {
			PackageManager packageManager = context.getPackageManager();
			try {
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				if (applicationInfo != null && applicationInfo.metaData != null) {
					value = applicationInfo.metaData.getString(strings[95]);
				}
			} catch (PackageManager.NameNotFoundException e) {}
		}
		return value;
	}

	public static void showNotification(Context context, String message, int showHelpCount) {
    	// Nothing is shown unless verifySignature accepts the app's signing certificate.
    	if (!verifySignature(context)) {
			Logger.verbose(strings[8], strings[85]);
			return;
		}

    	// Without a declared PushReceiver there is no target for the notification tap, so the
    	// message is handed to ShowMessageTask on the main thread instead.
    	if (!hasReceiverClass(context, PushReceiver.class)) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new ShowMessageTask(context, message));
		} else {
			Logger.debug(strings[8], strings[84]);
			Intent intent = new Intent(context, PushReceiver.class);
	        intent.setAction(strings[89]);
	        intent.putExtra(strings[87], true);
	        intent.putExtra(strings[90], message);
	        intent.putExtra(strings[17], -1);
	        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent, so a
	        // tap always carries the latest message.
	        PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	        NotificationManager notificationManager = (NotificationManager) context.getSystemService(strings[92]);

	        // The share icon is the fallback small icon, used only when the app's own icon cannot
	        // be read.
	        int iconResId = android.R.drawable.ic_menu_share;
	        try {
				PackageManager packageManager = context.getPackageManager();
				ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getApplicationContext().getPackageName(), 0);
				iconResId = appInfo.icon;
			} catch (Exception e) {
				Logger.infoImportant(strings[8], strings[93], e);
			}

			Notification notification = null;
	        String title = strings[91];
			String ticker = message;
			String content = strings[88];
			long when = System.currentTimeMillis();

			if (Build.VERSION.SDK_INT >= 11) {
	            notification = new Notification.Builder(context.getApplicationContext()).setContentTitle(title).setContentText(content)
						.setContentIntent(contentIntent).setSmallIcon(iconResId).setTicker(ticker).setWhen(when).getNotification();
				// NO_CLEAR together with ONGOING_EVENT keeps the notification from being swiped or
				// cleared by the user.
				notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
			} else {
				notification = new Notification(iconResId, ticker, when);
				notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
				Class<?> clazz;
                try {
                    // Releases below API 11 lack Notification.Builder, so the content is set by
                    // reflection on the method strings[86] of class strings[94]; a failure only
                    // prints the stack trace.
                    clazz = Class.forName(strings[94]);
                    Method method = clazz.getDeclaredMethod(strings[86], new Class[]{ Context.class, CharSequence.class, CharSequence.class, PendingIntent.class });
                    method.invoke(notification, context, title, content, contentIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
			}
			if (notification != null) {
				// Using the message hash as the id makes a repeat of the same message replace its
				// notification instead of adding another.
				int notifyId = message.hashCode();
				notificationManager.notify(notifyId, notification);
			}
		}
	}
    
    /**
     * Sends the bundle plus the strings[149] extra as a broadcast limited to this package and
     * tagged with its category; a null bundle is logged and dropped.
     */
    public static void sendPushBroadcast(Context context, String action, Bundle bundle) {
    	if (bundle == null) {
			Logger.errorImportant(strings[8], strings[152]);
			return;
		}
    	// The intent is built outside the try so the catch can reuse it for per-receiver sending.
    	Intent intent = new Intent(action);
    	try {
	    	bundle.putString(strings[149], CoreInfo.getBroadcastExtra());
	    	intent.putExtras(bundle);
	    	intent.addCategory(context.getPackageName());
	    	intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
    	} catch (Throwable e) {
    		Logger.warnImportant(strings[8], strings[151] + e.getMessage() + strings[150] + action);

    		broadcastToReceivers(context, intent, null);
		}
	}

    /**
     * Fallback used when a package broadcast fails: only for action strings[77], each matching
     * receiver gets its own explicit copy of the intent, and a failed send for one receiver does
     * not stop the rest.
     */
    private static void broadcastToReceivers(final Context context, final Intent intent, final String pkgName) {
        final String action = intent.getAction();
        if (strings[77].equals(action)) {
            List<String> names = queryReceiverNames(context, intent, null);
            if (!names.isEmpty()) {
                for (String name : names) {
                    try {
                        Intent receiverIntent = (Intent) intent.clone();
                        receiverIntent.setComponent(new ComponentName(context.getPackageName(), name));
                        if (TextUtils.isEmpty(pkgName)) {
                            // An empty pkgName sends with no receiver permission; otherwise
                            // pkgName is passed as the permission receivers must hold.
                            context.sendBroadcast(receiverIntent);
                        } else {
                            context.sendBroadcast(receiverIntent, pkgName);
                        }
                    } catch (Exception e) {
                        Logger.warnImportant(strings[8], strings[75] + e.getMessage() + strings[74] + action);
                    }
                }
            } else {
                Logger.warnImportant(strings[8], strings[76] + action);
            }
        }
    }
    
    /**
     * Returns class names of receivers that match the intent, skipping empty names; a null sender
     * keeps all of them, and any failure returns what was collected so far.
     */
    private static List<String> queryReceiverNames(Context context, Intent intent, String sender) {
        List<ResolveInfo> resInfoList = null;
        List<String> names = new ArrayList<String>();
        try {
            resInfoList = context.getPackageManager().queryBroadcastReceivers(intent, 0);
            PackageManager packageManager = context.getPackageManager();
            for (ResolveInfo resInfo : resInfoList) {
                if (resInfo.activityInfo != null) {
                    String act = resInfo.activityInfo.name;
                    if (TextUtils.isEmpty(act)) {
                        continue;
                    }
                    boolean isAllowed = true;
                    if (!TextUtils.isEmpty(sender)) {
                        // Only receivers whose package holds the given permission are kept
                        if (packageManager.checkPermission(sender, resInfo.activityInfo.packageName)
                                != PackageManager.PERMISSION_GRANTED) {
                            isAllowed = false;
                        }
                    }
                    if (isAllowed) {
                        names.add(act);
                    }
                }
            }
        } catch (Exception e) {}
        return names;
    }
    
    /**
     * A null msg sends the bundle with only the extra sendPushBroadcast adds; otherwise resJson is
     * stored under the key msg.
     */
    public static void sendPushBroadcastExtra(Context context, String action, String msg, String resJson) {
		Bundle bundle = new Bundle();
		if(null != msg) {
			bundle.putString(msg, resJson);
		}
		sendPushBroadcast(context, action, bundle);
	}
    
    /**
     * Returns null for null or empty content, otherwise an object holding the content, the message
     * id and the uid under keys strings[16], strings[17] and strings[15]; a failed put also gives
     * null.
     */
    public static JSONObject buildPayload(String msgId, String content) {
		JSONObject msg = null;
		if (content != null && content.length() != 0) {
			msg = new JSONObject();
			try {
				msg.put(strings[16], content);
				msg.put(strings[17], msgId);
				msg.put(strings[15], CoreInfo.getUid());
			} catch (Exception e) {
				Logger.error(strings[8], e.getMessage());
				return null;
			}
		}
		return msg;
	}
    
    /**
     * Same shape as the string overload, with the array stored as the content value.
     */
    public static JSONObject buildPayload(String msgId, JSONArray content) {
		JSONObject msg = null;
		if (content != null && content.length() != 0) {
			msg = new JSONObject();
			try {
				msg.put(strings[16], content);
				msg.put(strings[17], msgId);
				msg.put(strings[15], CoreInfo.getUid());
			} catch (Exception e) {
				Logger.error(strings[8], e.getMessage());
				return null;
			}
		}
		return msg;
	}
    
    /**
     * Releases any earlier lock first, then makes a new non-reference-counted partial wake lock,
     * stores it in WakeLockHolder and acquires it with no timeout, recording the start time.
     */
    public static void acquireWakeLock(Context context) {
		releaseWakeLock();
        try {
			PowerManager powerManager = (PowerManager) context.getSystemService(strings[50]);
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AppConfig.tagPrefix + strings[53]);
			// Without reference counting, one release call frees the lock however many times
			// acquire ran.
			wakeLock.setReferenceCounted(false);
			WakeLockHolder.getInstance().setLock(wakeLock);
		    if (!WakeLockHolder.getInstance().getLock().isHeld()) {
		        WakeLockHolder.getInstance().getLock().acquire();
		        wakeLockStartTime = System.currentTimeMillis();
		        Logger.verbose(strings[8], strings[55]);
		    } else {
		        Logger.verbose(strings[8], strings[52]);
		    }
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
			Logger.debug(strings[8], strings[51]);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug(strings[8], strings[54]);
		}
	}

    /**
     * Releases the held lock and logs how long it was held; an unheld or missing lock only logs,
     * and no failure is passed to the caller.
     */
    public static void releaseWakeLock() {
		try {
			PowerManager.WakeLock wakeLock = WakeLockHolder.getInstance().getLock();
			
			if (wakeLock != null) {
			    if (wakeLock.isHeld()) {
					try {
						wakeLock.release();
						long heldTime = System.currentTimeMillis() - wakeLockStartTime;
						wakeLockStartTime = 0;
						Logger.verbose(strings[8], strings[47] + heldTime);
					} catch (RuntimeException e) {
						Logger.debug(strings[8], strings[48], e);
					}
				} else {
					Logger.verbose(strings[8], strings[46]);
				}
			}
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
			Logger.debug(strings[8], strings[44]);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug(strings[8], strings[45]);
		}
	}

	/**
	 * Hashes the UTF-8 bytes, named by strings[12], with digest strings[11] and appends each byte
	 * as hex; "" means the digest failed.
	 */
	public static String digestHexUtf8(String text) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance(strings[11]);
			byte[] byteArray = messageDigest.digest(text.getBytes(strings[12]));
			StringBuffer md5StrBuff = new StringBuffer();
			for (int i = 0; i < byteArray.length; i++) {
				int value = 0xFF & byteArray[i];
				if (value < 16) {
					md5StrBuff.append("");
				}
				md5StrBuff.append(Integer.toHexString(value));
			}
			return md5StrBuff.toString();
		} catch (Exception e) {
			Logger.debug(strings[8], strings[10]);
		}
		return "";
	}

	/**
	 * Each char is cut to its low 8 bits before hashing, so text outside Latin-1 hashes
	 * differently than in digestHexUtf8; for example the char 0x4E2D becomes byte 0x2D.
	 */
	public static String digestHex(String text) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance(strings[11]);
			char[] chars = text.toCharArray();
			byte[] bytes = new byte[chars.length];
			for (int i = 0; i < chars.length; i++) {
				bytes[i] = (byte) chars[i];
			}
			byte[] byteArray = messageDigest.digest(bytes);
			StringBuffer hexValue = new StringBuffer();
			for (int i = 0; i < byteArray.length; i++) {
				int value = 0xFF & byteArray[i];
				if (value < 16) {
					hexValue.append("");
				}
				hexValue.append(Integer.toHexString(value));
			}
			return hexValue.toString();
		} catch (Exception e) {
			Logger.debug(strings[8], strings[10]);
		}
		return "";
	}

	/**
	 * Same hex output as the string overloads, computed directly over the given bytes; "" means
	 * hashing failed.
	 */
	public static String digestHex(byte[] bytes) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance(strings[11]);
			byte[] byteArray = messageDigest.digest(bytes);
			StringBuffer hexValue = new StringBuffer();
			for (int i = 0; i < byteArray.length; i++) {
				int value = 0xFF & byteArray[i];
				if (value < 16) {
					hexValue.append("");
				}
				hexValue.append(Integer.toHexString(value));
			}
			return hexValue.toString();
		} catch (Exception e) {
			Logger.debug(strings[8], strings[10]);
		}
		return "";
	}
	
    /**
     * Masks the sign bits away, so byte -1 becomes 255 and byte 127 stays 127.
     */
    public static int toUnsignedInt(byte x) {
        return x & 0xff;
    }

	// XOR with a five-value cyclic key
	private static String decode(String encoded) {
		char[] cs = encoded.toCharArray();
		int j = 0;
		while (j < cs.length) {
			int key;
			switch (j % 5) {
				case 0: key = 30; break;
				case 1: key = 46; break;
				case 2: key = 10; break;
				case 3: key = 67; break;
				default: key = 113; break;
			}
			cs[j] = (char) (key ^ cs[j]);
			j++;
		}
		// XOR is its own inverse, and interning makes equal results share one instance.
		return new String(cs).intern();
	}

	static {
		// The table must be filled before any other static field is set, because
		// optionalPermissions below reads strings[61].
		String[] strs = new String[174];
		for (int i = 0; i < strs.length; i++) {
			strs[i] = decode("");
		}
		strings = strs;

		idType = 1;
		blockedIds = new ArrayList<String>();
		for (int i = 0; i < 4; i++) {
			blockedIds.add(decode(""));
		}

		requiredPermissions = new ArrayList<String>();
		warnPermissions = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			requiredPermissions.add(decode(""));
		}
		for (int i = 0; i < 2; i++) {
			warnPermissions.add(decode(""));
		}
		optionalPermissions = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			optionalPermissions.add(decode(""));
		}
		// Permission strings[61] is optional for initialization, yet getWifiMac and
		// getInterfaceMac still use it as a gate.
		optionalPermissions.add(strings[61]);
	}
}
