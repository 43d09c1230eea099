/*
 * Static app-wide helper in which LoadConfig stores one application Context and one Handler under
 * a shared lock, and most other methods read them back through getAppContext or getAppHandler.
 * LoadConfig must therefore run before any method that uses them, or those calls meet a null.
 * Around that shared state sit server address rewriting, keyboard show and hide, device identity,
 * storage directories, HMAC and Base64 encoding, and date and time formatting that follows the
 * system 12/24-hour setting. The class also holds unit conversions, Bluetooth state checks,
 * routing from notifications to screens and phone-number formatting for the "ar" language.
 */
package com.zenretor.android.ubwall.data;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zenretor.android.ubwall.ActivityHomeOLD;
import com.zenretor.android.ubwall.FragmentActivityUbTrack;

import java.io.File;
import java.security.Key;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Configuration {
	/**
	 * Written only by LoadConfig and read through getAppContext, both under lockObject together
	 * with HANDLER.
	 */
	private static Context APPCONTEXT=null;
	private static Handler HANDLER=null;
	private static Object lockObject = new Object();
	
	public static final String GCMSENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String WEBSOCKETSERVER = "ws://events.example:8080/events/";
	public static final String TIMEFORMAT24 = "H:mm";	
	public static final String TIMEFORMAT12 = "h:mm a";
	public static final String TIMEFORMAT24WITHSECS = "H:mm:ss";	
	public static final String TIMEFORMAT12WITHSECS = "h:mm:ss a";
	public static final String HISTODATEFORMAT = "MMM d, yyyy";
	public static final String LASTSEENDATEFORMAT = "MMM d, yyyy";
	public static final String LASTTRIGGERDATETIMEFORMAT = "MMM d, yyyy @ ";
	public static final String NOTIFICATIONDATETIMEFORMAT = "MMM d, yyyy @ ";

	public static final long PSLDEVICEEXPIRY = 2 * 60 * 1000; // 2 mins
	public static final long PSLDEVICELIVEEXPIRY = 12 * 60 * 1000; // 12 mins
	public static final long LOCATIONUPDATEEXPIRY = 5 * 60 * 1000; // 5 mins
	
	public static final long SOSDEVICEEXPIRY = 24 * 60 * 60 * 1000; // 24 hrs
	
	public enum BluetoothState {
		ENABLED,
		DISABLED,
		NOTSUPPORTED
	}

	/**
	 * The first call fills both slots, and later calls change them only when bEnforce is true. A
	 * null appHandler never replaces the stored handler, but a null appContext is stored whenever
	 * the context slot is empty or bEnforce is set.
	 */
	public static void LoadConfig(Context appContext, Handler appHandler,boolean bEnforce) {
		synchronized(lockObject) {
			if(APPCONTEXT == null  || bEnforce == true) {
				APPCONTEXT = appContext;
			}
			
			if(appHandler != null && (HANDLER == null || bEnforce == true)) {
				HANDLER = appHandler;
			}
		}
	}
	
	/**
	 * The server setting: the system property "ubwall.server" (e.g. http://127.0.0.1:8765) takes the
	 * place of the scheme, host and port of every server address the app uses (a ws:// address keeps
	 * its scheme). Unset, each address stays as given.
	 */
	public static String getServerURL(String url) {
		String server = System.getProperty("ubwall.server");
		if(server == null || server.length() == 0) {
			return url;
		}
		java.net.URI uri = java.net.URI.create(server);
		int start = url.indexOf("://") + 3;
		int end = url.indexOf('/', start);
		String scheme = url.startsWith("ws") ? "ws" : uri.getScheme();
		return scheme + "://" + uri.getRawAuthority() + (end < 0 ? "" : url.substring(end));
	}

	public static Context getAppContext() {
		synchronized(lockObject) {
			return APPCONTEXT;
		}
	}
	
	public static Handler getAppHandler() {
		synchronized(lockObject) {
			return HANDLER;
		}
	}

	/**
	 * Returns -1 when the package lookup fails for any reason, including a context that was never
	 * loaded.
	 */
	public static int getAppVersion() {
		int version=-1;
		try {
			PackageInfo info = Configuration.getAppContext().getPackageManager().getPackageInfo(Configuration.getAppContext().getPackageName(), 0);
			version = info.versionCode;
		}
		catch(Exception e) {
			
		}
    	return version;
	}
	
	public static void hideSoftKeyboard(EditText edtText) {
		InputMethodManager imm = (InputMethodManager) Configuration.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edtText.getWindowToken(), 0);
	}

	public static void showSoftKeyboard(final EditText edtText) {
		// Runs 100 ms later on the stored handler rather than at once, so it needs LoadConfig to
		// have supplied a handler.
		Configuration.getAppHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager mgr = (InputMethodManager) Configuration.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(edtText, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 100);
	}
	 
	public static void hideSoftKeyboard(Context context, EditText view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showSoftKeyboard(Context context, EditText view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles rather than shows, so calling it while the keyboard is already open can close
		// it. Focus is requested afterwards.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		view.requestFocus();
	}
	
	/**
	 * Gives an empty string when there is no telephony service or the lookup throws. It passes on
	 * whatever getDeviceId returns, including null.
	 */
	public static String getIMEI() {
		String imei = "";
		try {
			TelephonyManager manager=(TelephonyManager)Configuration.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
			if (manager != null) {
				imei=manager.getDeviceId();
			}
		}
		catch(Exception e) {
		}
		return imei;
	}
	
    public static File getExternalStoragePublicPicturesDirectory() {
		File extCacheDir = new File(Environment.getExternalStorageDirectory(),"Pictures");
		extCacheDir.mkdirs();
        return extCacheDir;
    }
	
	public static File getExternalCacheDir() {
		// Builds the path Android/data/<package>/cache/ under external storage and creates any
		// missing folders. A failed mkdirs is not reported.
		File extCacheDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + APPCONTEXT.getApplicationInfo().packageName + "/cache/");
		extCacheDir.mkdirs();
		return extCacheDir;
	}
	
	/**
	 * Keys the HMAC with the secret's bytes in the platform default charset and returns the digest
	 * as lowercase hex. Any failure, such as an unknown algorithm name, yields null.
	 */
	public static String hashMac(String algorithm, String text, String secretKey) {
        String res = null;
        try {
            Key sk = new SecretKeySpec(secretKey.getBytes(), algorithm);
            Mac mac = Mac.getInstance(sk.getAlgorithm());
            mac.init(sk);
            final byte[] hmac = mac.doFinal(text.getBytes());
            res = toHexString(hmac);
        } catch (Exception e1) {
            // ignore
        }
        return res;
    }

    /**
     * Writes two lowercase hex digits per byte, and %02x prints a negative byte as its unsigned
     * value, so {0x0a, (byte)0xff} becomes "0aff".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);

        Formatter formatter = new Formatter(sb);
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }
        formatter.close();
        return sb.toString();
    }

    /**
     * NO_WRAP keeps the output on one line. A failure returns null instead of throwing, and the
     * decoder below does the same for malformed input.
     */
    public static String toBase64String(byte[] b) {
    	String ret=null;
    	try {
    		ret = Base64.encodeToString(b, Base64.NO_WRAP);
    	}
    	catch(Exception e) {
    		
    	}
    	return ret;
    }
    
    public static byte[] fromBase64String(String s) {
    	byte[] ret=null;
    	try {
    		ret = Base64.decode(s,Base64.NO_WRAP);
    	}
    	catch(Exception e) {
    		
    	}
        return ret;
    }
    
	public static String getTodayDate() {
		Date today=new Date();
    	SimpleDateFormat df=new SimpleDateFormat(HISTODATEFORMAT, Locale.getDefault());
    	return df.format(today);
	}

	public static String getTodayDateTime() {
		Date today=new Date();
		
		String timeformat=TIMEFORMAT12;
		if(DateFormat.is24HourFormat(getAppContext())==true) {
			timeformat=TIMEFORMAT24;
		}

    	// Joins the date pattern, the literal " @ " and the time pattern chosen by the 24-hour
    	// setting, for example "MMM d, yyyy @ h:mm a".
    	SimpleDateFormat df=new SimpleDateFormat(LASTTRIGGERDATETIMEFORMAT+timeformat, Locale.getDefault());
    	return df.format(today);
	}
	
    public static String getDate(Date dateTime) {
        SimpleDateFormat df = new SimpleDateFormat(HISTODATEFORMAT,Locale.getDefault());
        return df.format(dateTime);
    }

    public static String getDate(long date) {
        // Inputs to the long overloads here are Unix seconds, so 90 becomes 90000 ms, one and a
        // half minutes past the epoch.
        date = date*1000; // seconds to milliseconds
        Date today=new Date(date);
        SimpleDateFormat df = new SimpleDateFormat(HISTODATEFORMAT,Locale.getDefault());
        return df.format(today);
    }

	public static String getHistoTime(long date) {
		date = date*1000; // seconds to milliseconds
		Date time=new Date(date);
    	SimpleDateFormat tf=null;
    	
    	if(DateFormat.is24HourFormat(getAppContext())==true) {
    		tf=new SimpleDateFormat(TIMEFORMAT24, Locale.getDefault());
    	}
    	else {
    		tf=new SimpleDateFormat(TIMEFORMAT12, Locale.getDefault());
    	}
    	
    	return tf.format(time);
	}
	
	public static String getSystemFormatTime(long date) {
		Date time=new Date(date*1000);
		SimpleDateFormat tf=null;

		if(DateFormat.is24HourFormat(getAppContext())==true) {
			tf=new SimpleDateFormat(TIMEFORMAT24, Locale.getDefault());
		}
		else {
			tf=new SimpleDateFormat(TIMEFORMAT12, Locale.getDefault());
		}

		return tf.format(time);
	}
	
	public static String getPreciseSystemFormatTime(long date) {
		Date time=new Date(date*1000);
		SimpleDateFormat tf=null;

		if(DateFormat.is24HourFormat(getAppContext())==true) {
			tf=new SimpleDateFormat(TIMEFORMAT24WITHSECS, Locale.getDefault());
		}
		else {
			tf=new SimpleDateFormat(TIMEFORMAT12WITHSECS, Locale.getDefault());
		}

		return tf.format(time);
	}

	public static String getTriggerDateTime(long date) {
		date = date*1000;
		Date today=new Date(date);
		
		String format=LASTTRIGGERDATETIMEFORMAT;
		if(DateFormat.is24HourFormat(getAppContext())==true) {
			format=format+TIMEFORMAT24;
		}
		else {
			format=format+TIMEFORMAT12;
		}
		
		SimpleDateFormat df=new SimpleDateFormat(format, Locale.getDefault());
		return df.format(today);
	}
    	
	/**
	 * 1 knot is 1.852 km/h or 1.15078 mph, and 1 mph is 1.609344 km/h. The reverse methods divide
	 * by the same factors, so 10 knots gives 18.52 km/h and converts back to 10 knots.
	 */
	public static float convertFromKnotsToKmh(float val) {
		return (float)(1.852f)*val;
	}

	public static float convertFromKnotsToMph(float val) {
		return (float)(1.15078f)*val;
	}

	public static float convertFromMphToKmh(float val) {
		return (float)(1.609344f)*val;
	}
	
	public static float convertFromMphToKnots(float val) {
		return val/(float)(1.15078f);
	}
	
	public static float convertFromKmhToKnots(float val) {
		return val/(float)(1.852f);
	}

	/**
	 * The "#.##" pattern with US symbols rounds to at most two decimals and always uses a dot,
	 * which keeps the text parseable by Double.valueOf. For example, 10 km gives 6.21371,
	 * formatted as "6.21" and returned as 6.21.
	 */
	public static double convertKmtoMiles(double val) {
		double miles = (val * 0.621371);
		DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
		return Double.valueOf(df.format(miles));
	}
	
	public static String getLocalizedNumberedString(String str, int number){
		// The given text becomes a literal prefix of the number pattern, so "Item" and 3 give
		// "Item 3". Characters with pattern meaning in str, such as '#', '0' or '%', are read as
		// pattern syntax and not as plain text.
		DecimalFormat df = new DecimalFormat(str+" #");
		String formattedString = df.format(number);
		return formattedString;
	}
	
	public static double convertKmtoMilesRaw(double val) {
		double miles = (val * 0.621371);
		return miles;
	}
	
	public static BluetoothState checkBluetoothState() {
		BluetoothState ret=BluetoothState.NOTSUPPORTED; 
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    if (mBluetoothAdapter == null) {
	        // Device does not support Bluetooth
	    	ret = BluetoothState.NOTSUPPORTED;
	    }
		else if (!mBluetoothAdapter.isEnabled()) {
			ret=BluetoothState.DISABLED;
		}
		else {
			ret=BluetoothState.ENABLED;
		}
	    
	    return ret;
	}
	
	public static boolean enableBluetooth() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter.enable();	    
	}
	
	/**
	 * Only a non-null IMSI together with a type accepted by opensTracker reaches the tracker
	 * screen, which gets both values as extras. NEW_TASK lets a non-Activity context start the
	 * screen, and CLEAR_TOP closes any activities above an existing instance of the target.
	 */
	public static void openNotification(Context context, int dataType, String imsi) {
	    // these notification types open the tracker screen
	    if (imsi != null && NotificationType.opensTracker(dataType)) {
	        Intent intent = new Intent(context, FragmentActivityUbTrack.class);
	        Bundle b = new Bundle();
	        b.putString("imsi", imsi);
	        b.putInt("notificationtype", dataType);
	        intent.putExtras(b);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        context.startActivity(intent);	
	    } else {
	        Intent intent = new Intent(context, ActivityHomeOLD.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        context.startActivity(intent);
	    }
	}

	
	public static String getLocalizedPhoneCode(String code){
		String formattedCode = code;
	    Locale locale = Locale.getDefault();
	    // The part after the first '+' is moved in front of a trailing '+', so "+966" becomes
	    // "966+". With no '+', indexOf gives -1 and the whole code simply gains a '+'. The number
	    // variant below reorders only when a '+' is present.
	    if(locale.getLanguage().compareTo("ar") == 0 ){
	    	//for arabic its like this
	    		String c = code.substring(code.indexOf("+")+1);
	    		c += "+";
	    		formattedCode = c;	
	    }
	    
	    return formattedCode;
	}
	
	public static String getLocalizedPhoneNumber(String phone){
		String formattedString = phone;
	    Locale locale = Locale.getDefault();
	    if(locale.getLanguage().compareTo("ar") == 0 && phone.contains("+")){
	    	//for arabic its like this
	    		String c = phone.substring(phone.indexOf("+")+1);
	    		c += "+";
	    		formattedString = c;	
	    }
	    
	    return formattedString;
	}
	
	
}
