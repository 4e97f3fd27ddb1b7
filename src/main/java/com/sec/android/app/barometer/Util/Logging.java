/*
 * Writes tab-separated text logs to a fixed external-storage folder. makeloggingFile must succeed
 * first: it builds the path, replaces any earlier file of that name and opens the stream that
 * later writes use. addItemTitle writes a header row and addLogging writes data rows, and both end
 * in writeFile. Each data row starts with three time columns, which match the three Time headers.
 * stopLogging closes the stream, and writes are then dropped until a new file is made.
 */
package com.sec.android.app.barometer.Util;

import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;

public class Logging {
	
	private static final String TAG = "Logging";
	/**
	 * Every log path is built under this folder, and createFolder makes it if it is absent.
	 */
	private static final String FOLDER="/mnt/sdcard";
	
	/**
	 * Null until makeloggingFile opens a file, and null again after stopLogging; writeFile skips
	 * writing while it is null.
	 */
	private FileOutputStream mLoggingFos=null;
	private String mLogName = null;
	/**
	 * Full path of the last file name built, set even when opening that file then fails.
	 */
	private String mFileName = null;
	String SEPERATOR = "\t";
	
	/**
	 * Returns true if the folder already exists or mkdirs creates it; on false, makeloggingFile
	 * logs the failure and opens nothing.
	 */
	private boolean createFolder() {
		boolean ret = true;
		File fp = new File(FOLDER);
		if(fp.exists())
			return ret;
		ret = fp.mkdirs();
		return ret;
	}
	public String getSeperator(){
		return SEPERATOR;
	}
	public String getLogFileName() {
		return mFileName;
	}
	/**
	 * Returns true only when the stream opens. With isappendtime the name gains -yyyyMMdd-HHmmss
	 * from the current local time, so "press" becomes FOLDER/press-yyyyMMdd-HHmmss.txt; otherwise
	 * it is FOLDER/press.txt. Call stopLogging before reusing an instance, because mLoggingFos is
	 * overwritten here.
	 */
	public boolean makeloggingFile(String filename, boolean isappendtime) {
		boolean ret = false;
		
		mLogName = filename;
		boolean success = createFolder();
		if(!success) {
			Log.d(TAG,mLogName+":"+"Create FAIL!!!!!!!!");
		}
		else {
			StringBuffer sbfileName = new StringBuffer();
			if(isappendtime){
				Calendar c = Calendar.getInstance();
				Formatter form = new Formatter();
				// MONTH is zero-based, hence the +1, and zero-padding each field keeps the names
				// in time order when sorted.
				form.format("%s-%04d%02d%02d-%02d%02d%02d",
						mLogName, 
						c.get(Calendar.YEAR), 
						c.get(Calendar.MONTH)+1, 
						c.get(Calendar.DAY_OF_MONTH), 
						c.get(Calendar.HOUR_OF_DAY), 
						c.get(Calendar.MINUTE), 
						c.get(Calendar.SECOND));
				
				sbfileName.append(FOLDER).append("/").append(form.toString()).append(".txt");


			}
			else
			{
				sbfileName.append(FOLDER).append("/").append(mLogName)
				.append(".txt");
			}
			Log.d(TAG,mLogName+":"+"sbfileName:"+sbfileName);
			
			mFileName = sbfileName.toString();
			File fp = new File(mFileName);
			
			// The old file is deleted so the append-mode stream starts empty; if deletion fails,
			// new rows go after the old contents.
			if(fp.exists()) {
				if(!fp.delete()) {
					Log.d(TAG, "deleting "+ sbfileName + " is failed");
				}
			}
			
			
			try {
				mLoggingFos= new FileOutputStream(fp,true);
				ret = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.d(TAG,mLogName+":"+"File open is failed!!");
			}
		}
		return ret;
	}
	
	/**
	 * The three Time headers line up with the millisecond, formatted and day-number columns that
	 * addLogging puts before every data row.
	 */
	public void addItemTitle(String item1) {
		StringBuffer oneLine = new StringBuffer();

		oneLine.append("Time").append(SEPERATOR);
		oneLine.append("Time").append(SEPERATOR);
		oneLine.append("Time for Excel").append(SEPERATOR);
		oneLine.append(item1);
		oneLine.append("\n");
		writeFile(oneLine.toString());
	}
	/**
	 * Puts a tab after every item, including the last, so the header row has a trailing tab before
	 * its newline.
	 */
	public void addItemTitle(String item1, String ...item ) {
		StringBuffer oneLine = new StringBuffer();

		oneLine.append(item1).append(SEPERATOR);
		for(String cur : item) {
			oneLine.append(cur).append(SEPERATOR);
		}
		addItemTitle(oneLine.toString());
	}
	/**
	 * Columns are epoch milliseconds, local time as yyyy.MM.dd HH:mm:ss, the day number from
	 * datevalueForExcel, and then item.
	 */
	public void addLogging(String item) {
		StringBuffer oneLine = new StringBuffer();
		Calendar c = Calendar.getInstance();
		

		// The locale affects only calendar conventions; the time zone stays the device default, so
		// the second and third columns use local time.
		Calendar cal = Calendar.getInstance(Locale.KOREA);
		String nal = (String)DateFormat.format("yyyy.MM.dd HH:mm:ss", cal.getTime());
		
		oneLine.append(c.getTimeInMillis()).append(SEPERATOR);
		oneLine.append(nal).append(SEPERATOR);
		oneLine.append(datevalueForExcel(cal)).append(SEPERATOR);
		oneLine.append(item);
		oneLine.append("\n");
		writeFile(oneLine.toString());
	}
	
	/**
	 * Whole days plus a fraction of the day. Seconds since midnight are multiplied by
	 * 0.99999999/86400, which keeps the fraction below 1. The lengths of whole years from 2011 to
	 * the year before curCal's are added, so earlier years add none. Within the start year,
	 * day-of-year 1 at noon gives day_sum 1+0+1 = 2 and a result of 40542+2+0.49999999 ≈ 40544.5;
	 * each later year adds 365 or 366.
	 */
	private double datevalueForExcel( Calendar curCal) {
		//Excel DateValue
		double timevalue = 0;
		final double TIME_MAX_VALUE_FOR_EXCEL = 0.99999999;
		final double SEC_OF_DAY = 24*60*60;
		final double TIME_VALUE_FOR_SEC = TIME_MAX_VALUE_FOR_EXCEL/SEC_OF_DAY;
		int day_sum=0;
		timevalue = (curCal.get(Calendar.HOUR_OF_DAY) * 3600 + curCal.get(Calendar.MINUTE) * 60 + curCal.get(Calendar.SECOND)) * TIME_VALUE_FOR_SEC;
		Calendar initCal = Calendar.getInstance();
		// month 12, day 0 rolls over to the last day of the year, so DAY_OF_YEAR gives the year's length
		initCal.set(1900, 12, 0);
		for(int x = 2011; x < curCal.get(Calendar.YEAR); x++)
		{
			initCal.set(Calendar.YEAR, x);
			day_sum +=initCal.get(Calendar.DAY_OF_YEAR);
		}
		day_sum = curCal.get(Calendar.DAY_OF_YEAR) + day_sum + 1;
		return 40542 + day_sum + timevalue;

	}
	
	public void addLogging(String item1, String ...item ) {
		StringBuffer oneLine = new StringBuffer();

		oneLine.append(item1).append(SEPERATOR);
		for(String cur : item) {
			oneLine.append(cur).append(SEPERATOR);
		}
		addLogging(oneLine.toString());
	}
	/**
	 * Joined like the String form using Float's string form, so 1013.25 and 20.5 give
	 * "1013.25\t20.5\t".
	 */
	public void addLogging(float item1, float ...item ) {
		StringBuffer oneLine = new StringBuffer();

		oneLine.append(item1).append(SEPERATOR);
		for(float cur : item) {
			oneLine.append(cur).append(SEPERATOR);
		}
		addLogging(oneLine.toString());
	}

	/**
	 * Encodes with the platform default charset. Write errors are printed and dropped, so logging
	 * never throws to the caller.
	 */
	private void writeFile(String row) {
		byte a[] = row.getBytes();
		try {
			if(mLoggingFos != null)
				mLoggingFos.write(a);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Does nothing if no stream is open; clearing the field turns later writes into no-ops.
	 */
	public void stopLogging() {
		try {
			if(mLoggingFos != null) {
				mLoggingFos.close();
				mLoggingFos=null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG,mLogName+":"+"file close error");
			
		}
	}

}
