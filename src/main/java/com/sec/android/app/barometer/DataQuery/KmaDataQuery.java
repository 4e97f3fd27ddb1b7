/*
 * Reads one station's per-minute pressure from a KMA text page on a background thread and reports
 * it to the caller's Handler. queryData stores the station code and starts a thread whose
 * GetPressure_Run has captured that code. The thread fetches the whole page and picks the row for
 * the station. It then posts MESSAGE_PRESSURE with arg1 MESSAGE_SUCCESS and a Bundle holding the
 * code under KEY_INDEX and the pressure under KEY_PRESSURE.
 */
package com.sec.android.app.barometer.DataQuery;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class KmaDataQuery 
{
	/**
	 * Station codes for queryData; each is looked up in the page as stn_select(code).
	 */
	public static final int GANGNAM = 410;
	
	public static final int GWANGJU = 156;
	
	public static final int DAEJEON = 133;
	
	public static final int BUSAN = 159;
	
	public static final int SUWON = 119;
	
	public static final int WONJU = 114;
	
	public static final int UIJEONGBU = 95;
	
	public static final int INCHEON = 113;
	
	public static final int CHEJU = 182;
	
	public static final int CHUNCHEON = 101;
	
	public static final int DUCHON = 522;
	
	public static final int BOGILDO = 720;
	
	public static final int ANHEUNG = 583;
	
	public static final int SEONGNAM = 572;
	
	public static final int JEONGSEONGUN = 217;
	
	public static final int DOKDO = 96;
	
	public static final int SEOIMAL = 909;
	
	public static final int OEYEONDO = 669;
	
	
	public static final int MESSAGE_FAIL = 0;
	public static final int MESSAGE_SUCCESS = 1;
	/**
	 * what of every message sent; arg1 is MESSAGE_SUCCESS or MESSAGE_FAIL, and arg2 carries the
	 * error type on failure.
	 */
	public static final int MESSAGE_PRESSURE = 10;
	public static final String KEY_INDEX = "Key";
	public static final String KEY_PRESSURE = "Pressure";
	private String TAG = "KmaDataQuery";
	
	private final String[] KMA_CITY = {"GANGNAM", "GWANGJU", "DAEJEON", "BUSAN", "SUWON", "WONJU", "UIJEONGBU", "INCHEON", "CHEJU", "CHUNCHEON"};
	
	private Handler mHandler = null;
	
	/**
	 * The code of the latest queryData; each run keeps the code it was started with.
	 */
	private int kmaCode = 0;
	
	public KmaDataQuery(Context context, Handler handler)
	{
		mHandler = handler;
	}
	
	private class GetPressure_Run implements Runnable
	{
		/**
		 * Evaluated when queryData builds this Runnable, right after storing the code, so a later
		 * queryData cannot change it.
		 */
		private final int code = kmaCode;

		@Override
		public void run()
		{
			float refPressure = ExecuteMinuteKMAQuarry(code);
			
			// Sent as success whatever the fetch gave, so a failed or unmatched fetch arrives as
			// pressure 0.
			sendSuccesMsg(refPressure, code);
		}
	}
	
	public void queryData(int code)
	{
		kmaCode = code;
		Thread getPressureThread = new Thread(new GetPressure_Run());
		
		getPressureThread.start();
	}
	
	private void sendSuccesMsg(float pressure, int code)
	{
		Bundle data = new Bundle();
		data.putInt(KEY_INDEX, code);
		data.putFloat(KEY_PRESSURE, pressure);
		
		Message msg = getNewMsg(MESSAGE_PRESSURE, MESSAGE_SUCCESS, 0, data);
		
		sendMsg(msg);
	}
	
	private void sendFailMsg(int errorType)
	{
		Message msg = getNewMsg(MESSAGE_PRESSURE, MESSAGE_FAIL, errorType, null);
		sendMsg(msg);
	}
	
	private Message getNewMsg(int what, int arg1, int arg2, Object obj)
	{
		// Takes a Message from the global pool instead of allocating a new one.
		Message msg = Message.obtain();
		
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;
		
		return msg;
	}
	
	private void sendMsg(Message msg)
	{
		mHandler.sendMessage(msg);
	}
	
	//기상청 분단위 자료 웹정보 문자열에서 기압값을 구한다.
	public float ExecuteMinuteKMAQuarry( int KMACode)
	{
		// 결과 저장 컨테이너.
		StringBuffer sb = new StringBuffer();
		// 검색 문자열.
		String strEntity =makeSearchStr(KMACode);
		// 기압 데이터.
		String[] strArray;
		// 결과값 기압.
		float fhPa = 0;

		// 결과 스트림.
		InputStream is = null;

		// Stays empty when no header line appears.
		String strTime = "";

		// URL
		URL url;
		// Time of the request, logged with the result.
		long lSystemTime =System.currentTimeMillis();
		try
		{
			DataInputStream dis;
			// The URL holds no station code; the whole page is read and the station is found by
			// its row.
			String strUrl = "http://203.247.66.10/cgi-bin/aws/nph-aws_txt_min?0&MINDB_01M&4119&a";

			url = new URL(strUrl);

			URLConnection conn = url.openConnection();

			// Both connecting and reading give up after 30 seconds, and a timeout lands in the
			// catch below.
			conn.setReadTimeout(30000);
			conn.setConnectTimeout(30000);
			is = conn.getInputStream();

			// 버퍼 형태로 읽어온다.
			dis = new DataInputStream(new BufferedInputStream(is));

			// Every line is scanned. A row containing the search token is split on "<td", and
			// piece 18 holds the pressure, so "...>1012.3</td>" gives 1012.3. A later matching row
			// overwrites an earlier one. A row with fewer pieces throws, which ends the read with
			// whatever value was found before.
			String strTemp;
			// 한줄씩 읽는다.
			while ((strTemp = dis.readLine()) != null)
			{
				if (strTemp.indexOf("class=ehead") != -1)
				{
					// Keeps the text between " ] " and the last "</span>" of the header line as
					// the observation time, which is used only in the log.
					strTime =strTemp.substring(strTemp.indexOf(" ] ") + 3,strTemp.lastIndexOf("</span>"));
				}

				// 해당 태그를 찾는다.
				if (strTemp.indexOf(strEntity) != -1)
				{
					// 태그의 기압값 찾기.

					// 태그에 td 로 splite 한다.
					strArray = strTemp.split("<td");

					// 기압값이 있는 태그
					strArray[18] = strArray[18].substring(strArray[18].indexOf(">") + 1, strArray[18].lastIndexOf("</td>"));

					// 기압값을 저장한다.
					fhPa = Float.parseFloat(strArray[18]);
				}

			}

		}
		catch (Exception e)
		{
			// 네트웍 에러
			Log.e(TAG, "Error in network call:" + e.toString(), e);

		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch(Exception e)
				{
					Log.e(TAG, "1Error in network call:" + e.toString(), e);
				}
			}
		}

		// The log line looks like "KMAweather,1012.3,<time>,<millis>".
		sb = sb.append("KMAweather,").append(fhPa).append(",").append(strTime).append(",").append(lSystemTime);
		Log.d(TAG, sb.toString());
		
		// 0 when the request fails or no row matches the station.
		return fhPa;
	}
	
	public String makeSearchStr(int KMACode) 
	{
		StringBuilder buff = new StringBuilder();
		// For example, 410 gives "stn_select(410)". Locale.ENGLISH keeps ASCII digits.
		buff.append(String.format(Locale.ENGLISH, "stn_select(%d)", KMACode));
		
		return buff.toString();
	}
	
}
