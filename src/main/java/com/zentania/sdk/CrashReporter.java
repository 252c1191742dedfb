/*
 * Collects crash and exception reports for the SDK, sends each one as form data to a remote
 * endpoint, and keeps any that fail to send as files for a later attempt. getInstance makes one
 * shared instance. Its setup reads device and package details, fills the common fields and starts
 * a pass that resends stored reports. buildReportJson turns a stack trace into the JSON report,
 * adding device state, memory figures, custom key-value data and the tail of the shared log
 * buffer. Sending, saving and resending run as tasks on a two-thread executor, so callers do not
 * wait on network or disk work.
 */
package com.zentania.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

class CrashReporter {

	/**
	 * Default target for postReport; the system property com.zentania.sdk.crashReportUrl replaces
	 * it when set.
	 */
	private static final String ENDPOINT_URL = "https://bugsense.appspot.com/api/errors";
	/**
	 * At most this many log chunks are attached, and with LOG_CHUNK_SIZE it caps the log tail at
	 * 35 × 125 = 4375 characters.
	 */
	private static final int MAX_LOG_LINES = 35;
	/**
	 * Caps on how many stored files of each kind one resend pass tries; files past the cap stay on
	 * disk for a later pass.
	 */
	private static final int MAX_EXCEPTION_FILES = 8;
	private static final int MAX_CRASH_FILES = 5;
	private static final int LOG_CHUNK_SIZE = 125;
	private static final String LOG_KEY_PREFIX = "Log";
	/**
	 * Guards creation of the single instance.
	 */
	private static final Object LOCK = new Object();
	private static CrashReporter instance = null;
	/**
	 * Values taken once at startup and copied into the log data of every report.
	 */
	private HashMap<String, String> commonInfo;
	/**
	 * Key-value pairs added by callers, plus the Log chunks written by addLogLines; they are
	 * copied into each report after commonInfo, so a key with the same name here wins.
	 */
	private HashMap<String, String> customData;
	private String deviceModel;
	private String osVersion;
	private String appVersionName;
	private String internalVersion;
	private String reportsDir;
	private String packageName;
	/**
	 * Set once in init; a report's ms_from_start is the time elapsed since this moment.
	 */
	private long startTime;
        private boolean rooted=false;
	/**
	 * Runs send, save and resend tasks, two at a time.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(2);
	Context context;

	static final boolean DEBUG = false;

	private CrashReporter(Context context) {
		// Keeping the application context rather than the caller's means the long-lived instance
		// holds no activity.
		this.context = context.getApplicationContext();
		init();
	}

	/**
	 * Only the first call's context is used; later calls return the same instance whatever context
	 * they pass.
	 */
	static CrashReporter getInstance(Context context) {
		synchronized (LOCK) {
			if (instance == null) {
				instance = new CrashReporter(context);
			}
		}
		return instance;
	}

	private void init() {
		// Stored reports live in a reports folder under the app's private files directory;
		// sendStoredReports creates the folder if it is missing.
		reportsDir = context.getFilesDir().getAbsolutePath();
		if (reportsDir != null) {
			reportsDir += "/reports";
		}
		else {
			logDebug("<318>");			
		}

		deviceModel = Build.MODEL;
		osVersion   = Build.VERSION.RELEASE;
		startTime	= System.currentTimeMillis();
		try {
			PackageInfo packageInfo = context.getPackageManager()
			  .getPackageInfo(context.getPackageName(), 0);
			appVersionName   = packageInfo.versionName;
			// If the package lookup fails, the version and package name fields stay null and go
			// into reports that way.
			internalVersion  = String.valueOf(packageInfo.versionCode);
			packageName = packageInfo.packageName;
		} catch (Exception e) {            
			logDebug("<319>");			
		}
		rooted = Utils.isRooted();

		customData = new HashMap<String, String>();
		// initCommonInfo reads appVersionName and packageName, so it must run after the package
		// lookup above.
		initCommonInfo();
		// Resending starts off the calling thread, so building the instance does no disk or
		// network work itself.
		new Thread(new Runnable() {
			public void run () {
				flushReports();
			}			
		}).start();
	}

       private void flushReports() {         
	   sendStoredReports();
       }

       void submitReport(String report, boolean asException) { 
	   submitReportAndNotify(report, asException, null);
       }

       /**
        * Tries to send the report and saves it as a file only when sending fails. If notifyThread
        * is given, notify is called on that Thread object's monitor once the attempt is done, so a
        * caller waiting on that object can continue.
        */
       void submitReportAndNotify(final String report, final boolean asException, final Thread notifyThread) {
	   // The Thread object is used only as a Runnable; the executor runs it on one of its pool
	   // threads and never starts it as a thread.
	   Thread saverThread = new Thread(new Runnable() {
		   public void run() {
		       boolean reported = postReport(report);
		       if (!reported) {
			   saveReport(report, asException);
		       }
		       if (notifyThread != null) {
			   synchronized (notifyThread) {
			       notifyThread.notify();
			   }
		       }
		   }
	       });
	   ExecutorService executor = getExecutor();
	   if (executor != null) {
	       executor.submit(saverThread);
	   }
       }

	/**
	 * Sends the report as a form field named data with an API key header and returns true only
	 * when Utils.postRequest reports success. Any exception is logged and gives false, which
	 * submitReportAndNotify and the resend pass treat as a reason to keep the report on disk.
	 */
	boolean postReport(String data) {
		boolean sent = false;
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("data", data));

		headers.add(new BasicNameValuePair("X-BugSense-Api-Key","YOUR_BUGSENSE_API_KEY"));
		try {
			sent = Utils.postRequest(headers,params,System.getProperty("com.zentania.sdk.crashReportUrl", ENDPOINT_URL));
			logInfo("<320>"+sent);
		} catch (Exception e) {
			logException("<321>", e);			
		}
		return sent;
	}

	/**
	 * Writes the report to disk on the executor without trying to send it first.
	 */
	void saveReportAsync(final String report, final boolean asException) {
        Thread saverThread = new Thread(new Runnable() {
		public void run() {
		    saveReport(report, asException);
		}
	    });
	ExecutorService executor = getExecutor();
	if (executor != null) {
	    executor.submit(saverThread);
	}
    }

	/**
	 * Names start with Crash_ or Exception_ so each resend filter picks its own kind; the time and
	 * a random number from 0 to 99998 follow, e.g. Crash_1234567-4821. A write failure is logged
	 * and the report is dropped.
	 */
	void saveReport(String report, boolean asException) {
		final String reportPrefix = asException ? "Exception_" : "Crash_";
		String fileName = new StringBuilder()
							.append(reportPrefix)
							.append(String.valueOf(System.currentTimeMillis()))
							.append("-")
							.append(Integer.toString((new Random().nextInt(99999))))
							.toString();

		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(reportsDir+"/"+fileName));
			out.write(report);
			out.flush();
			out.close();
		} catch (IOException e) {
			logException("<322>", e);
		}
	}

    /**
     * Resends stored reports, crash files first and then exception files, each in the order
     * File.list returns them. Each loop stops at the first failed send or read error, and only the
     * files before that point are deleted.
     */
    private void sendStoredReports() {
        Thread sendThread = new Thread(new Runnable() {
	        public void run() {
		    boolean sentCrashes = false;
		    boolean sentExceptions = false;
		    int reportCount = 0;
		    File fileAdress = new File(reportsDir);
		    FilenameFilter filter;
		    FilenameFilter exfilter;
		    // Creating the folder here is what lets saveReport later write files into it.
		    if (!fileAdress.exists()) {
		       fileAdress.mkdir();
		    }
		    filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
			    return name.startsWith("Crash_");
		        }
		    };
		    exfilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
			    return name.startsWith("Exception_");
		        }
		    };
		    // File.list gives no set order, so which stored files are tried first is not defined.
		    String list[] = fileAdress.list(filter);
		    String exlist[] = fileAdress.list(exfilter);
		    // Example: with 7 crash files l becomes 5; with 2 it stays 2.
		    int l = MAX_CRASH_FILES;
		    if ( l > list.length) {
			l = list.length;
		    }
		    try {
			for (int i=0; i < l; i++) {
			    String data = Utils.readFileAsString(reportsDir+"/"+list[i]);
			    sentCrashes = postReport(data);
			    // Stopping here keeps reportCount equal to the number of leading list entries that
			    // were sent, which the delete step relies on.
			    if (!sentCrashes) {
				break;
			    }
			    reportCount++;
			}   
		    }catch (IOException e) {
			logException("<323>", e);
		    }

		    // the stored crash files that went out are removed; the rest wait for a later run
		    if (reportCount >= 1) {
			logInfo("<324>");
			// Example: 5 files are tried and the 4th fails, so reportCount is 3 and only list[0]
			// to list[2] are deleted.
			int listLength = reportCount;
			for (int i=0; i < listLength; i++) {
			    try {
				File file = new File(reportsDir+"/"+list[i]);			    
				file.delete();
			    } catch (Exception e) {
				logException("<325>"+reportsDir+"<326>"+list[i], e);
			    }
			}
		    }

		    // The counter is reset so the exception pass counts only its own sends.
		    reportCount = 0;
		    l = MAX_EXCEPTION_FILES;
		    if ( l > exlist.length) {
			l = exlist.length;
		    }
		    try {
			for (int i=0; i < l; i++) {
			    String data = Utils.readFileAsString(reportsDir + "/" + exlist[i]);
			    sentExceptions = postReport(data);
			    if(!sentExceptions) {
				break;
			    }
			    reportCount++;
			}   
		    }catch (IOException e) {
			logException("<327>", e);
		    }

		    // As with crash files, only the exception files that went out are removed.
		    if (reportCount >= 1) {
			logInfo("<328>");
			int listLength = reportCount;
			for (int i=0; i < listLength; i++) {
			    try {
				File file = new File(reportsDir+"/"+exlist[i]);							    
				file.delete();
			    } catch (Exception e) {
				logException("<329>"+reportsDir+"<326>"+exlist[i], e);
			    }
			}
		    }
		}});
	ExecutorService executor = getExecutor();
	if (executor != null) {
	    executor.submit(sendThread);
	}
    }

	/**
	 * Returns six memory figures as strings. Byte counts are divided by 1048576 to give mebibytes,
	 * e.g. 268435456 bytes becomes 256.0. If the activity service is unavailable, the system
	 * fields keep the values of a fresh MemoryInfo.
	 */
	private HashMap<String, String> getMemoryInfo() {
        HashMap<String, String> memoryMap;
        Runtime runtime = Runtime.getRuntime();
        ActivityManager.MemoryInfo systemMemInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            activityManager.getMemoryInfo(systemMemInfo);
        }

        memoryMap = new HashMap<String, String>(6);

        memoryMap.put("sysMemAvail", String.valueOf(systemMemInfo.availMem / 1048576d));
        memoryMap.put("sysMemLow", String.valueOf(systemMemInfo.lowMemory));
        memoryMap.put("sysMemThreshold", String.valueOf(systemMemInfo.threshold / 1048576d));
        memoryMap.put("appMemAvail", String.valueOf(runtime.freeMemory() / 1048576d));
        memoryMap.put("appMemMax", String.valueOf(runtime.maxMemory() / 1048576d));
        memoryMap.put("appMemTotal", String.valueOf(runtime.totalMemory() / 1048576d));

        return memoryMap;
    }

       /**
        * Expects a trace whose first line is the exception text and whose next line is the top
        * frame, and builds request, exception, performance, application_environment and client
        * objects from it. Errors while reading the trace are rethrown to the caller.
        */
       String buildReportJson(String stacktrace, boolean handledExcetion) throws Exception {
	JSONObject request = new JSONObject();
	JSONObject exception = new JSONObject();
	JSONObject log_data = new JSONObject();
	JSONObject application_environment = new JSONObject();
	JSONObject performance = new JSONObject();
	JSONObject client = new JSONObject();
	BufferedReader reader = null;
	String[] screenInfo = DeviceInfo.getScreenInfo(context);
	HashMap<String, String> reportData = getReportData();
	HashMap<String, String> logs = new HashMap<String, String>();
	HashMap<String, String> mem = getMemoryInfo();
	JSONObject jsonData = new JSONObject();
	jsonData.put("request", request);
	try {
	    String aLine;
	    reader = new BufferedReader(new StringReader(stacktrace));
	    // When a timestamp is available, the first trace line is not read here and becomes the
	    // message; otherwise it is used as the time and the second line becomes the message.
	    final String occured = getUtcTimestamp();
	    if (occured == null) {
		exception.put("occured_at", reader.readLine());
	    } else {
		exception.put("occured_at", occured);
	    }
	    exception.put("message", reader.readLine());
	    aLine = reader.readLine();
	    String where = aLine;
	    // where is the text inside the last pair of parentheses, e.g. "at a.b.C.run(C.java:42)"
	    // gives C.java:42. If there is no closing parenthesis, substring throws and where keeps
	    // the raw line, or null if the trace ended.
	    try {
		where = aLine.substring(aLine.lastIndexOf("(") + 1, aLine.lastIndexOf(")"));
	    } catch (Exception e) {
		;
	    }
	    exception.put("where", where);
	    exception.put("handled", handledExcetion);
	    // klass is the part of the trace before its first colon, as found by getExceptionClass.
	    exception.put("klass", getExceptionClass(stacktrace));
	    exception.put("backtrace", stacktrace);
	    jsonData.put("exception", exception);
	    reader.close();
	}
	catch(Exception e) {
	    throw e;
	}

	application_environment.put("phone", deviceModel);
	application_environment.put("appver", BuildInfo.VERSION_NAME); 
	application_environment.put("appname", "com.zentania.sdk");
	application_environment.put("internal_version",	internalVersion);
	application_environment.put("osver", osVersion);
	application_environment.put("wifi_on", DeviceInfo.getWifiState(context, packageName));
	application_environment.put("mobile_net_on", DeviceInfo.getMobileState(context,packageName));
	application_environment.put("gps_on", DeviceInfo.getLocationState(context, packageName));
	application_environment.put("screen:width", screenInfo[0]);
	application_environment.put("screen:height", screenInfo[1]);
	application_environment.put("screen:orientation", screenInfo[2]);
	application_environment.put("screen_dpi(x:y)", screenInfo[3]+":"+screenInfo[4]);
	application_environment.put("locale", Locale.getDefault().getDisplayLanguage());
	application_environment.put("apps_running", DeviceInfo.getRunningAppCount(context, packageName));
	
	// rooted and ms_from_start are put after the report data, so they replace any custom keys with
	// the same name.
	if (reportData != null) logs.putAll(reportData);
	logs.put("rooted",String.valueOf(rooted));
	logs.put("ms_from_start", String.valueOf(System.currentTimeMillis() - startTime));

	for (Map.Entry<String, String> log : logs.entrySet()) {
	    log_data.put(log.getKey(), log.getValue());
	}
	application_environment.put("log_data", log_data);
	
	for (Map.Entry<String, String> memEntry : mem.entrySet()) {
	    performance.put(memEntry.getKey(), memEntry.getValue());
	}
	jsonData.put("performance", performance);

	jsonData.put("application_environment", application_environment);

	client.put("version", "3.6");
	client.put("name", "bugsense-android");
	
	jsonData.put("client", client);

	return jsonData.toString();
    }

    /**
     * addLogLines runs first so the newest log chunks are in customData before it is copied. Later
     * puts override earlier ones, so custom data wins over both the common info and the uptime
     * entry.
     */
    private HashMap<String, String> getReportData() {
	addLogLines();
	HashMap<String, String> report = new HashMap<String, String>();
	report.putAll(commonInfo);
	report.put("System Up Time", String.valueOf(SystemClock.elapsedRealtime()));
	if (!customData.isEmpty()) {
	    report.putAll(customData);
	}		
	return report;
    }

	private void initCommonInfo() {

		if (commonInfo == null) {
			commonInfo = new HashMap<String, String>();
		}
		// These are read once at startup, so every report shows the values taken when the instance
		// was made.
		commonInfo.put("Hosting Application Version",appVersionName);
		commonInfo.put("Hosting Application Name",packageName);
		commonInfo.put("Commit ID", BuildInfo.COMMIT_HASH);
		commonInfo.put("Build Count", BuildInfo.BUILD_NUMBER);
		commonInfo.put("Is Installed On SD", String.valueOf(Utils.isInstalledOnExternalStorage(this.context)));
	}

	/**
	 * Keys added here go into every later report; a repeated key replaces the earlier value.
	 */
	void addCustomData(String key, String value ){
		customData.put(key,value);
	}

	// Splits the tail of the buffered log into chunks stored as Log1, Log2, ...
	private void addLogLines() {    
		LogBuffer buf = LogBuffer.getInstance();
		String log = buf.dump();
		int i = 1;
		int start = 0;
		int end = 0;
		try {
		    // Only the last 4375 characters are kept, so the newest log output survives the cap.
		    if (log.length() > MAX_LOG_LINES*LOG_CHUNK_SIZE) {
			log = log.substring(log.length()-MAX_LOG_LINES*LOG_CHUNK_SIZE);
		    }
		    // Example: a 300-character log gives Log1 as characters 0–124, Log2 as 125–249 and
		    // Log3 as 250–299, and the loop ends because end equals the length. An empty log adds
		    // nothing.
		    while (log.length() > 0 && end < log.length() && i <= MAX_LOG_LINES) {
		        start = (i - 1)*LOG_CHUNK_SIZE;
		        end   = i*LOG_CHUNK_SIZE; 
			if (end > log.length()) {
	                    end = log.length();
                        }
  		        String logLine = log.substring(start, end);

			String keyName = LOG_KEY_PREFIX+i;
			customData.put(keyName, logLine);
		        i++;
		    }
		}
		catch (Exception e) {
		    // On failure, the error text is stored under the key after the current one, e.g. Log4
		    // if the loop was on chunk 3.
		    String keyName = LOG_KEY_PREFIX+(i+1);
		    customData.put(keyName, "\n error adding log line: " + Utils.describeThrowable(e));
		}
	}

	/**
	 * Returns the text before the first colon, e.g. java.lang.IllegalStateException for
	 * "java.lang.IllegalStateException: bad state". With no colon, or a colon as the last
	 * character, it returns an empty string.
	 */
	private String getExceptionClass(String stacktrace){
		String exClass = "";
		try {
			int colonIndex = stacktrace.indexOf(":");
			if (colonIndex != -1 &&  (colonIndex + 1) < stacktrace.length()) {
				exClass = stacktrace.substring(0, colonIndex);
			}
		}catch (Exception e) {
		}
		return exClass;
	}

	/**
	 * Returns whole seconds since the epoch, a count the UTC calendar does not change; if building
	 * the calendar throws, the milliseconds string set first is returned instead.
	 */
	private String getUtcTimestamp(){
		String timestamp = String.valueOf(System.currentTimeMillis());
		try {
			timestamp = String.valueOf(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis()/1000);
		}catch (Exception e) {			
		}
		return timestamp;
	}

	/**
	 * Joins entries with |, first turning any | inside an entry into _ and then, if the entry
	 * starts with _, changing that first _ to -. Example: ["a|b", "|x"] gives a_b|-x. A null or
	 * empty list gives an empty string.
	 */
	private static String joinWithPipe (ArrayList<String> list) {
		String text = "";
		String str = null;
		if (list != null && list.size() != 0) {

			StringBuilder sb = new StringBuilder();
			for (String s : list) {
				sb.append(s.replaceAll("\\|", "_").charAt(0) == '_' ? s.replaceAll("\\|", "_").replaceFirst("_", "-") : s.replaceAll("\\|", "_"))
				.append("|");
			}

			try {
				str = sb.toString();
				// Drops the trailing | added after the last entry.
				text = str.substring(0, str.length()-1);
			} catch (Exception e) {
				logException("<330>", e);				
			}
		}
		return text;
	}

    /**
     * Synchronized so concurrent callers cannot each create a pool; the pool is rebuilt only when
     * the field is null.
     */
    synchronized ExecutorService getExecutor() {
	if (executor == null) {
	    executor = Executors.newFixedThreadPool(2);
	}
	return executor;
    }

   /**
	 * Logs an informational message
	 * 
	 * @param msg specifies the message to be logged
	 */
	static void logInfo(String msg) {
		Utils.logMessage("<331>",msg);
	}

    /**
	 * Logs debug information
	 * 
	 * @param msg specifies the message to be logged
	 */
	static void logDebug(String msg) {
		Utils.logEvent("<331>",msg);
	}

   /**
	 * Logs an exception
	 * 
	 * @param msg	specifies the message to be logged
	 * @param e 	specifies the exception to be logged
	 */
	static void logException(String msg, Throwable e) {
		Utils.logExceptionWithTag("<331>", msg,e);
	}
}
