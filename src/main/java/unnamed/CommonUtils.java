package unnamed;

import abs.la.LinenAssistantApp;

import android.app.Activity;
import android.content.Context;
import android.os.Debug;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.inputmethod.InputMethodManager;

import java.io.Closeable;
import java.io.File;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.ksoap2.serialization.SoapObject;

/**
 * Date, SOAP attribute, keyboard and device helper methods.
 */
public class CommonUtils {

	private static final String TAG = CommonUtils.class.getName();

	/**
	 * Get the current date and time into a long field
	 */
	public static final long nowAsLong() {
		return timestampToLong(now());
	}

	public static final Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	public static final long timestampToLong(Timestamp tmp) {
		if (tmp == null)
			return -999L;

		Calendar cal = Calendar.getInstance();

		cal.setTime(tmp);

		long longDate = (cal.get(Calendar.YEAR) * 10000000000L)
				+ ((cal.get(Calendar.MONTH) + 1) * 100000000L)
				+ (cal.get(Calendar.DAY_OF_MONTH) * 1000000L)
				+ (cal.get(Calendar.HOUR_OF_DAY) * 10000L)
				+ (cal.get(Calendar.MINUTE) * 100L)
				+ (cal.get(Calendar.SECOND) * 1);
		return longDate;
	}

	public static final long dateToLong(java.util.Date d) {
		if (d == null)
			return -999L;

		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		long longDate = (cal.get(Calendar.YEAR) * 10000)
				+ (cal.get(Calendar.MONTH) * 100)
				+ (cal.get(Calendar.DAY_OF_MONTH) * 1);
		return longDate;
	}
    /**
     * Returns the date as a long value of the form YYYYMMDD, with a 1-based month.
     */
    public static final long dateToKey(java.util.Date date) {
        if (date == null)
            return -999L;

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        long longDate = (cal.get(Calendar.YEAR) * 10000)
                + ((cal.get(Calendar.MONTH) + 1) * 100)
                + (cal.get(Calendar.DAY_OF_MONTH) * 1);

		return longDate;
	}

	public static final Timestamp longToTimestamp(long d) {
		Timestamp timestamp = null;

		if (d != -999L) {
			Calendar cal = Calendar.getInstance();

			cal.set(Calendar.YEAR, (int) (d / 10000000000L));
			// the stored month is 1-based (see timestampToLong)
			cal.set(Calendar.MONTH, (int) ((d % 10000000000L) / 100000000L) - 1);
			cal.set(Calendar.DAY_OF_MONTH, (int) ((d % 100000000L) / 1000000L));
			cal.set(Calendar.HOUR_OF_DAY, (int) ((d % 1000000L) / 10000L));
			cal.set(Calendar.MINUTE, (int) ((d % 10000L) / 100L));
			cal.set(Calendar.SECOND, (int) (d % 100));
			cal.set(Calendar.MILLISECOND, 0);

			timestamp = new Timestamp(cal.getTime().getTime());
		}
		return timestamp;
	}

	public static final Date longToDate(long d) {
		Date date = null;

		if (d != -999L) {
			Calendar cal = Calendar.getInstance();

			cal.set(Calendar.YEAR, (int) (d / 10000L));
			cal.set(Calendar.MONTH, (int) ((d % 10000L) / 100L));
			cal.set(Calendar.DAY_OF_MONTH, (int) (d % 100));

			date = new Date(cal.getTime().getTime());
		}
		return date;

	}

	public static final Date today() {
		
		return new Date(System.currentTimeMillis());

	}
	
	public static final Date timestampToDate(Timestamp timestamp) {
		Date date = null;
		if(timestamp != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(timestamp);
			date = new Date(cal.getTime().getTime());
		}
		
		return date;
	}
	
	public static SimpleDateFormat newFormat(String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault());
	}
	
	public static String formatDayName(java.util.Date date) {
		SimpleDateFormat sdf;
		
		if(Locale.getDefault().equals(Locale.US)) {
        sdf = newFormat("EEEE, MMM dd");
		} else {
		sdf = newFormat("EEEE, dd MMM");
		}
        
		return sdf.format(date);
	}
    
	public static String formatTime(Timestamp timestamp) {
		SimpleDateFormat sdf = newFormat("HH:mm");
        return sdf.format(timestamp);
	}
	
	public static String formatTimeSeconds(java.util.Date date) {
		SimpleDateFormat sdf = newFormat("HH:mm:ss");
        return sdf.format(date);
	}

	/**
	 * Check if the given date is same as today's date
	 * @param date
	 * @return true if the given date is same as today's date
	 */
	public static boolean isToday(long date) {
		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();
		String fmt = "%1$te %1$tm %1$tY"; //just compare the date portion
		String today = String.format(fmt, cal);
		cal.setTimeInMillis(date);
		String dateToCompare = String.format(fmt, cal);
		
		return dateToCompare.equalsIgnoreCase(today);
	}
	/**
	 * This method is used to decide whether two dates are on the same day or not
	 * @param date1
	 * @param date2
	 * @return	boolean value	true- both are on same day
	 * 							false- both are not on same day
	 */
	public static boolean isSameDay(long date1, long date2) {
		Calendar cal = Calendar.getInstance();
		String fmt = "%1$te %1$tm %1$tY"; //just compare the date portion
		cal.setTimeInMillis(date2);
		String dateToCompare1 = String.format(fmt, cal);
		cal.setTimeInMillis(date1);
		String dateToCompare2 = String.format(fmt, cal);
		
		return dateToCompare2.equalsIgnoreCase(dateToCompare1);
	}

	/**
	 * True if the string consists only of upper-case letters and digits and contains
	 * at least one of each.
	 */
	public static boolean isUpperCaseAlphanumeric(String s) {
		return s != null && s.matches("^(?=.*[A-Z])(?=.*[0-9])[A-Z0-9]+$");
	}
	
	public static void toggleKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	/**
	 * Start of the day as long
	 */
	public static long startOfToday() {
		Calendar calendar = new GregorianCalendar();

		calendar.set(Calendar.HOUR_OF_DAY,0);
		calendar.set(Calendar.MINUTE,0);
		calendar.set(Calendar.SECOND,0);
		calendar.set(Calendar.MILLISECOND,0);

		return calendar.getTimeInMillis();
	}
	
	public static long startOfDay(long day) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(day);
		calendar.set(Calendar.HOUR_OF_DAY,0);
		calendar.set(Calendar.MINUTE,0);
		calendar.set(Calendar.SECOND,0);
		calendar.set(Calendar.MILLISECOND,0);
		
		return calendar.getTimeInMillis();
	}
	
	public static boolean isLaterTime(Timestamp timeOne, Timestamp timeTwo) {
		if(timeOne != null && timeTwo != null) {
			Calendar calOne = Calendar.getInstance();
			Calendar calTwo = Calendar.getInstance();
			calOne.setTimeInMillis(timeOne.getTime());
			calTwo.setTimeInMillis(timeTwo.getTime());
			int oneHour = calOne.get(Calendar.HOUR_OF_DAY);
			int twoHour = calTwo.get(Calendar.HOUR_OF_DAY);
			if(oneHour == twoHour) {
				int oneMin = calOne.get(Calendar.MINUTE);
				int twoMin = calTwo.get(Calendar.MINUTE);
				return (oneMin < twoMin) ? true : false;
			} else {
				return (oneHour < twoHour) ? true : false;
			}
		} else {
			return false;
		}
	}

	public static void closeQuietly(Closeable closeable, final String methodName) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (Exception e) {
			AppLog.logError(methodName, "", e);
		}
	}

	/**
	 * Returns the day of the week from 1 (monday) to 7 (sunday), or 0 for a null date.
	 */
	public static int getDayOfWeek(Date date) {
		int day = 0;
		if(date == null) {
			return day;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date.getTime());
		day = cal.get(Calendar.DAY_OF_WEEK);
		day = (day == 1) ? 7 : (day - 1);	//monday = 1, tuesday = 2, ..., sunday = 7
		return day;
	}

	/**
	 * Returns the day of the week. For sunday it equals 7. Values go from
	 * 1 to 7; a null date gives 1.
	 */
	public static int getIsoDayOfWeek(java.util.Date date) {
		int day = 0;
		if(date == null) {
			return 1;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		day = cal.get(Calendar.DAY_OF_WEEK);
		day = (day == 1) ? 7 : (day - 1);	//monday = 1, tuesday = 2, ..., sunday = 7
		return day;
	}
	
	public static int compareInts(final int i1, final int i2) {
		int returnValue = 0;
		if(i1 < i2) {
			returnValue = -1;
		} else if(i1 > i2) {
			returnValue = 1;
		}
		return returnValue;
	}
	
	public static int compareDates(final java.util.Date date1, final java.util.Date date2) {
		int returnValue = 0;
		if(date1 == null && date2 == null) {
			return returnValue;
		} else if(date1 != null && date2 == null) {
			return 1;
		} else if (date1 == null && date2 != null) {
			return -1;
		}
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal1.setTime(date1);
		cal2.setTime(date2);
		int year1 = cal1.get(Calendar.YEAR);
		int year2 = cal2.get(Calendar.YEAR);
		returnValue = compareInts(year1, year2);
		if(0 == returnValue) {
			int month1 = cal1.get(Calendar.MONTH);
			int month2 = cal2.get(Calendar.MONTH);
			returnValue = compareInts(month1, month2);
			if(0 == returnValue) {
				int day1 = cal1.get(Calendar.DAY_OF_MONTH);
				int day2 = cal2.get(Calendar.DAY_OF_MONTH);
				returnValue = compareInts(day1, day2);
			}
		}
		
		return returnValue;
	}

	public static String formatDate(Context context, java.util.Date date, boolean formatTime) {
		String rDate = "";
		try {
			if(date != null) {
				String myDateFormat = android.provider.Settings.System.getString(
						context.getContentResolver(),
						android.provider.Settings.System.DATE_FORMAT);
				java.text.DateFormat dateFormat = (TextUtils.isEmpty(myDateFormat) ?
						android.text.format.DateFormat.getDateFormat(context) :
						new SimpleDateFormat(myDateFormat));

				rDate = dateFormat.format(date);
				if(formatTime) {
					rDate  = rDate + " " + android.text.format.DateFormat.getTimeFormat(context).format(date);
				}
			}

		}catch (Exception ex) {
			AppLog.logError(TAG, "Error in formatDate" + ex.getMessage(), ex);
		}

		return rDate;
	}
	public static String getStringAttribute(final SoapObject soapObj,
											final String attrName) {
		final String data = soapObj.getAttributeSafelyAsString(attrName)
				.toString();
		if (data == null || "".equals(data.trim())) {
			return "";
		}
		return data;
	}
	
	public static boolean getBooleanAttribute(final SoapObject soapObj,
											  final String attrName) {
		boolean result = false;
		final String data = soapObj.getAttributeSafelyAsString(attrName)
				.toString();
		if (data != null && !"".equals(data.trim())) {
			result = Boolean.valueOf(data);
		}
		return result;
	}
	
	/**
	 * This method would fetch an SoapAttribute and get its value and parse it as a long value
	 * returns null if the value is empty
	 * @param soapObj
	 * @param attrName
	 */
	public static Long getNullableLongAttribute(final SoapObject soapObj,
											final String attrName) {
		Long result = null;
		final String data = soapObj.getAttributeSafelyAsString(attrName)
				.toString();
		if (data != null && !"".equals(data.trim())) {
			result = Long.valueOf(data);
		}
		return result;
	}
	
	/**
	 * This method would fetch an SoapAttribute and get its value and parse it as a long value
	 * returns 0 if the value is empty
	 * @param soapObj
	 * @param attrName
	 */
	public static long getLongAttribute(final SoapObject soapObj,
										final String attrName) {
		long result = 0;
		final String data = soapObj.getAttributeSafelyAsString(attrName)
				.toString();
		if (data != null && !"".equals(data.trim())) {
			result = Long.parseLong(data);
		}
		return result;
	}
	
	/**
	 * This method would fetch an SoapAttribute and get its value and parse it as a int value
	 * returns 0 if the value is empty
	 * @param soapObj
	 * @param attrName
	 */
	public static int getIntAttribute(final SoapObject soapObj,
									  final String attrName) {
		int result = 0;
		final String data = soapObj.getAttributeSafelyAsString(attrName)
				.toString();
		if (data != null && !"".equals(data.trim())) {
			result = Integer.parseInt(data);
		}
		return result;
	}
	
	/**
	 * This method creates a heap dump in the Download folder of the external storage.
	 * @param context
	 * @return the dump file name, or null on failure
	 */
	public static String createHeapDump(Context context) {
		try {
			StringBuilder dumpFileName = new StringBuilder("");
			dumpFileName.append("LinenAssistantAndroid");
			dumpFileName.append("_");
			String currVersion = LinenAssistantApp.getVersionCode(context);
			String[] versionCodes = currVersion.split("\\.");
			dumpFileName.append("v");
			dumpFileName.append(versionCodes[0]);
			dumpFileName.append("_");
			dumpFileName.append(versionCodes[1]);
			dumpFileName.append("_");
			dumpFileName.append(dateToKey(new java.util.Date()));
			dumpFileName.append("_");
			dumpFileName.append("HEAPDUMP");
			dumpFileName.append("_");
			
			String[] timeValues = formatTimeSeconds(new java.util.Date()).split("\\:");
			dumpFileName.append(timeValues[0] + timeValues[1] + timeValues[2]);
			
			File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/Download");
			
			if(!folder.exists()){
				try{
					folder.mkdir(); //create folders where write files
				} catch (Exception e){
					AppLog.logDebugException("FO", "File creation failed for " + folder, e);
				}
			}
			File data = new File(Environment.getExternalStorageDirectory().getPath() + "/Download/" + dumpFileName.toString());
			String filename = data.getAbsolutePath();
			Debug.dumpHprofData(filename);
			
			
			return dumpFileName.toString();
		} catch(Exception ex) {
			AppLog.logError(TAG, ex.getMessage(), ex);
		}
		
		return null;
	}

	/**
	 * This method returns the device id (IMEI) of the device from the telephony manager
	 * @param act
	 */
	public static String getDeviceId2(Activity act) {
		TelephonyManager tm = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * This method hides soft keyboard
	 * @param activity
     */
	public static final void hideKeyboard(Activity activity) {
		if(activity != null) {
			InputMethodManager inputManager = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if( inputManager != null) {
				if(activity.getCurrentFocus() != null
						&& activity.getCurrentFocus().getWindowToken() != null) {
					inputManager.hideSoftInputFromWindow(activity
							.getCurrentFocus().getWindowToken(), 0);
				}
			}
		}
	}

	/**
	 * This method repeatedly appends a fixed string the number of times indicated by the times parameter
	 * @param s
	 * @param fixed
	 * @param times
     */
	public static String repeatAppend(String s, String fixed, int times) {
		StringBuffer result = new StringBuffer(s);
		for (int i = 0; i < times; i++) {
			result.append(fixed);
		}
		return result.toString();
	}
}
