/*
 * Sends log lines to Logcat, to a file, or to both. CorePreferences switches each output:
 * isPrintLog gates Logcat and isSaveFileLog gates the file. The variants that take a Throwable
 * append its stack trace, then pass through the plain method of the same level, or go straight to
 * saveLog when only file logging is on. saveLog appends to log.txt; in partial mode it keeps only
 * lines tagged Const.PARTIAL_SAVE_LOG_TAG and periodically wipes the file.
 */
package com.telvetia.pc.core.utils;

import android.content.Context;
import android.util.Log;

import com.telvetia.pc.core.constants.Const;
import com.telvetia.pc.core.preferences.CorePreferences;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * <pre>
 * Log.e(error) ==> Log.w(warning) ==> Log.i(information) ==> Log.d(debug) ==> Log.v(verbose)
 * 
 * 로그를 남기거나 안남기는 기준은 CorePreferences.getInstance(context).isPrintLog();
 * 로그를 로그 파일로 남기는 기준은 CorePreferences.getInstance(context).isSaveFileLog();
 * </pre>
 * 
 */
public class LogUtil {
	private static final String TAG = LogUtil.class.getSimpleName();
	/**
	 * File name inside StorageUtil.getLogDirectory; every level and every tag shares this one
	 * file.
	 */
	private static final String LOG_FILE = "log.txt";
	
	private LogUtil() {
	}

	/**
	 * Debug Log
	 * 
	 * @param context
	 * @param tag
	 * @param msg
	 */
	public static void d(Context context, String tag, String msg) {
		// Preferences are read on every call rather than cached, so toggling them affects the very
		// next line logged.
		if(CorePreferences.getInstance(context).isPrintLog()) {
			Log.d(tag, StringUtil.nullToBlankTrim(msg));
		}
		if (CorePreferences.getInstance(context).isSaveFileLog()) {
			saveLog(context, tag, StringUtil.nullToBlankTrim(msg));
		}
	}

	/**
	 * Debug Log with an exception
	 * 
	 * @param context
	 * @param tag
	 * @param msg
	 * @param tr
	 */
	public static void d(Context context, String tag, String msg, Throwable tr) {
		// Entered only if at least one output is on. With Logcat on, the combined text goes
		// through d, which also writes the file if file logging is on; otherwise it goes to the
		// file directly, so the file gets exactly one copy either way.
		if(CorePreferences.getInstance(context).isPrintLog() || CorePreferences.getInstance(context).isSaveFileLog()) {
			StringBuilder sb = new StringBuilder();
			sb.append(StringUtil.nullToBlankTrim(msg));
			sb.append('\n');
			// A null throwable adds nothing, leaving the message followed by a bare newline.
			sb.append(getStackTraceString(tr));
			if(CorePreferences.getInstance(context).isPrintLog()) {
				d(context, tag, sb.toString());
			} else {
				saveLog(context, tag, sb.toString());
			}
		}
	}

	/**
	 * Error Log
	 * 
	 * @param context
	 * @param tag
	 * @param msg
	 */
	public static void e(Context context, String tag, String msg) {
		if(CorePreferences.getInstance(context).isPrintLog()) {
			Log.e(tag, StringUtil.nullToBlankTrim(msg));
		}
		if (CorePreferences.getInstance(context).isSaveFileLog()) {
			saveLog(context, tag, StringUtil.nullToBlankTrim(msg));
		}
	}

	/**
	 * Error Log with an exception
	 * 
	 * @param context
	 * @param tag
	 * @param msg
	 * @param tr
	 */
	public static void e(Context context, String tag, String msg, Throwable tr) {
		// Same routing as the Throwable form of d: through e when Logcat is on, which also covers
		// the file, otherwise to the file directly.
		if(CorePreferences.getInstance(context).isPrintLog() || CorePreferences.getInstance(context).isSaveFileLog()) {
			StringBuilder sb = new StringBuilder();
			sb.append(StringUtil.nullToBlankTrim(msg));
			sb.append('\n');
			sb.append(getStackTraceString(tr));
			if(CorePreferences.getInstance(context).isPrintLog()) {
				e(context, tag, sb.toString());
			} else {
				saveLog(context, tag, sb.toString());
			}
		}
	}

	/**
	 * Information Log
	 * 
	 * @param context
	 * @param tag
	 * @param msg
	 */
	public static void i(Context context, String tag, String msg) {
		if(CorePreferences.getInstance(context).isPrintLog()) {
			Log.i(tag, StringUtil.nullToBlankTrim(msg));
		}
		if (CorePreferences.getInstance(context).isSaveFileLog()) {
			saveLog(context, tag, StringUtil.nullToBlankTrim(msg));
		}
	}

	/**
	 * Information Log with an exception
	 * 
	 * @param context
	 * @param tag
	 * @param msg
	 * @param tr
	 */
	public static void i(Context context, String tag, String msg, Throwable tr) {
		// Same routing as the Throwable form of d, with i as the Logcat path.
		if(CorePreferences.getInstance(context).isPrintLog() || CorePreferences.getInstance(context).isSaveFileLog()) {
			StringBuilder sb = new StringBuilder();
			sb.append(StringUtil.nullToBlankTrim(msg));
			sb.append('\n');
			sb.append(getStackTraceString(tr));
			if(CorePreferences.getInstance(context).isPrintLog()) {
				i(context, tag, sb.toString());
			} else {
				saveLog(context, tag, sb.toString());
			}
		}
	}

	/**
	 * Verbose Log
	 * 
	 * @param context
	 * @param tag
	 * @param msg
	 */
	public static void v(Context context, String tag, String msg) {
		if(CorePreferences.getInstance(context).isPrintLog()) {
			Log.v(tag, StringUtil.nullToBlankTrim(msg));
		}
		if (CorePreferences.getInstance(context).isSaveFileLog()) {
			saveLog(context, tag, StringUtil.nullToBlankTrim(msg));
		}
	}

	/**
	 * Verbose Log with an exception
	 * 
	 * @param context
	 * @param tag
	 * @param msg
	 * @param tr
	 */
	public static void v(Context context, String tag, String msg, Throwable tr) {
		// Same routing as the Throwable form of d, with v as the Logcat path.
		if(CorePreferences.getInstance(context).isPrintLog() || CorePreferences.getInstance(context).isSaveFileLog()) {
			StringBuilder sb = new StringBuilder();
			sb.append(StringUtil.nullToBlankTrim(msg));
			sb.append('\n');
			sb.append(getStackTraceString(tr));
			if(CorePreferences.getInstance(context).isPrintLog()) {
				v(context, tag, sb.toString());
			} else {
				saveLog(context, tag, sb.toString());
			}
		}
	}

	/**
	 * Warning log
	 * 
	 * @param context
	 * @param tag
	 * @param msg
	 */
	public static void w(Context context, String tag, String msg) {
		if(CorePreferences.getInstance(context).isPrintLog()) {
			Log.w(tag, StringUtil.nullToBlankTrim(msg));
		}
		if (CorePreferences.getInstance(context).isSaveFileLog()) {
			saveLog(context, tag, StringUtil.nullToBlankTrim(msg));
		}
	}

	/**
	 * Warning log with an exception
	 * 
	 * @param context
	 * @param tag
	 * @param msg
	 * @param tr
	 */
	public static void w(Context context, String tag, String msg, Throwable tr) {
		// Same routing as the Throwable form of d, with w as the Logcat path.
		if(CorePreferences.getInstance(context).isPrintLog() || CorePreferences.getInstance(context).isSaveFileLog()) {
			StringBuilder sb = new StringBuilder();
			sb.append(StringUtil.nullToBlankTrim(msg));
			sb.append('\n');
			sb.append(getStackTraceString(tr));
			if(CorePreferences.getInstance(context).isPrintLog()) {
				w(context, tag, sb.toString());
			} else {
				saveLog(context, tag, sb.toString());
			}
		}
	}

	/**
	 * Stack Trace을 문자열로 반환한다.
	 * 
	 * @param tr
	 * @return
	 */
	public static String getStackTraceString(Throwable tr) {
		// Null yields an empty string, so callers can append the result without checking.
		if (tr == null) {
			return "";
		}

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// printStackTrace writes the full trace, causes included, into the StringWriter, whose
		// buffer becomes the returned text.
		tr.printStackTrace(pw);
		return sw.toString();
	}
	
	/**
	 * Start of the current partial-log window, shared by every saveLog call. While it is 0, the
	 * first partial write sees a gap equal to the whole current epoch time, far above the limit,
	 * so it wipes the file and opens a window.
	 */
	private static long startTimeMills = 0;

	private static void saveLog(Context context, String tag, String msg) {
		boolean isResetContent = false;
		boolean isPartialSaveFileLog = CorePreferences.getInstance(context).isPartialSaveFileLog();
		if(isPartialSaveFileLog) {
			// In partial mode any other tag is dropped, which is why callers log key events a
			// second time under this tag.
			if(!tag.equals(Const.PARTIAL_SAVE_LOG_TAG)) {
				return;
			}
			long currentTimeMills = System.currentTimeMillis();
			// A negative gap means the clock now reads earlier than the window start; the check
			// below treats that like an expired window.
			long gap = currentTimeMills - startTimeMills;
			//48시간 지났으면 로그파일 내용 지우고 시간값 초기화
			if(gap > (1000 * 60 * 60 * 48) || gap < 0) {
				// 1000*60*60*48 is 172,800,000 ms and fits in an int; a gap of 172,800,001 ms, or
				// any negative gap, restarts the window from now and marks the file for wiping.
				startTimeMills = currentTimeMills;
				isResetContent = true;
			}
		} else {
			// Leaving partial mode zeroes the window, so switching partial mode back on wipes the
			// file at the next partial write.
			startTimeMills = 0;
		}
		
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
		String log = "";
		// Partial lines omit the tag, since all of them carry the same one; every line ends in
		// CRLF.
		if(isPartialSaveFileLog) {
			log = String.format("%s : %s\r\n", sdf.format(new Date(System.currentTimeMillis())), msg);
		} else {
			// Example: tag "Foo" and message "hi" give the timestamp, then " : [Foo] hi" and CRLF.
			log = String.format("%s : [%s] %s\r\n", sdf.format(new Date(System.currentTimeMillis())), tag, msg);
		}
		
		BufferedWriter out = null;

		try {
			// The file is opened and closed on every call; nothing is buffered across calls.
			File logFile = new File(StorageUtil.getLogDirectory(context).getPath(), LOG_FILE);
			if(isResetContent) {
				if(logFile.exists()) {
					// The result of delete is appended to this line, so a failed wipe shows in the
					// log itself, and the new line then lands after the old content.
					boolean isDeleteSuccess = logFile.delete();
					isResetContent = false;
					log += " => previous logFile deleted. : isDeleteSuccess = " + isDeleteSuccess + "\r\n";
				} else {
					log += " => new logFile created.\r\n";
				}
			}
			
			// Append mode creates the file if absent and otherwise adds to its end; close in
			// finally flushes the 1024-char buffer.
			out = new BufferedWriter(new FileWriter(logFile, true), 1024);
			out.write(log);
		} catch (IOException e) {
			// I/O failures are only printed, so logging never throws into the caller.
			e.printStackTrace();
		} finally {
			try {
				if (out != null )
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
