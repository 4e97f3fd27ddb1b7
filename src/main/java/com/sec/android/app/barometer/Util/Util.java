/*
 * Static helpers for the barometer code: network checks through ConnectivityManager, reading an
 * XML element's text, converting station pressure to sea level, and device-based switches. The
 * switches come from marker files in a debug folder, from Build.MODEL matched against two fixed
 * model lists, and from the sales-code system property read with getprop. No state is kept beyond
 * the fixed lists and paths.
 */
package com.sec.android.app.barometer.Util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Util {
	private static String TAG = "BaroUtil";
	/**
	 * isTestMode and isUseWeatherbug only check whether a file with one of the names below exists
	 * in this folder; they never read its contents.
	 */
	static String debug_folder="/mnt/sdcard/barodebug/";
	static String debug_testmode = "testmode";
	static String debug_accuweather = "accuweather";
	static String debug_weatherbug = "weatherbug";
	static String[] kweatherModels=new String[]{
			"SHW-M440",
			"SHV-E210",
			"SHV-E200",
			"SHV-E160",
			"SHV-E250",
			"SHV-E300",
			"SHV-E330"};
	static String[] chinaGalaxy3Model = new String[] {
			"SCH-I939",
			"GT-I9308"
	};

	/**
	 * True only when the manager and the Wi-Fi info both exist and isAvailable and isConnected
	 * both hold. A missing manager, missing info or any exception gives false.
	 */
	public static boolean IsWifiAvailable(Context ctx){
		boolean bRet = false;
		boolean bConnect = false;//true: Available, false: Disable
		ConnectivityManager m_NetConnectMgr = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if(m_NetConnectMgr != null) 
		{
			try 
			{
				NetworkInfo	m_NetworkInfo_WiFi = m_NetConnectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if(m_NetworkInfo_WiFi != null)
				{
					if (m_NetworkInfo_WiFi.isAvailable() == true && m_NetworkInfo_WiFi.isConnected() == true)
					{
						bConnect = true;//Available
					}
					else
					{
						// Disable
						bConnect = false;
					}
				}
				else
				{
					// no Wi-Fi network info
					bConnect = false; //Disable
				}
				bRet = bConnect;
			}
			catch(Exception e) 
			{ 
				// treated as not connected
			}
		}
		return bRet;
	}
	
	/**
	 * Same checks as IsWifiAvailable, applied to TYPE_MOBILE.
	 */
	public static boolean Is3GAvailable(Context ctx){
		boolean bRet = false;
		boolean bConnect = false;//true: Available, false: Disable
		ConnectivityManager m_NetConnectMgr = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if(m_NetConnectMgr != null) 
		{
			try 
			{
				NetworkInfo	m_NetworkInfo_Mobile = m_NetConnectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if(m_NetworkInfo_Mobile != null)
				{
					if (m_NetworkInfo_Mobile.isAvailable() == true && m_NetworkInfo_Mobile.isConnected() == true)
					{
						bConnect = true;//Available
					}
					else
					{
						// Disable
						bConnect = false;
					}
				}
				else
				{
					// no mobile network info
					bConnect = false; //Disable
				}
				bRet = bConnect;
			}
			catch(Exception e) 
			{ 
				// treated as not connected
			}
		}
		return bRet;
	}
	
	/**
	 * Takes the first sTag descendant and returns its first child's value, which is the text of
	 * <sTag>text</sTag>. The tag must exist and have a child, or the chained calls throw
	 * NullPointerException.
	 */
	public static String getTagValue(String sTag, Element eElement) {
        NodeList nlList= eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        Node nValue = nlList.item(0); 
 
    return nValue.getNodeValue();    
  }
	/**
	 * Divides pressure by (1 − altitude/44330)^5.255, so the result keeps pressure's unit. For
	 * example, 1000 at altitude 443.3 gives 1000/0.99^5.255 ≈ 1054.2, and altitude 0 returns
	 * pressure unchanged.
	 */
	public static float calSeaLevel(float pressure, float altitude)
	{
		return (float) (pressure / Math.pow(1-altitude/44330f, 5.255));
	}
	
	public static boolean isTestMode()
	{
		boolean result = false;
		File fp = new File(debug_folder+debug_testmode);
		if(fp.exists()) {
			Log.d(TAG,"test mode");
			result = true;
		}
		
		return result;
	}
	/**
	 * Any listed model that is a substring of Build.MODEL sets false, and nothing resets it; with
	 * no match the result is true.
	 */
	public static boolean isUseAccuweather() {
		boolean result=true;
		String model = android.os.Build.MODEL;
		for(int x = 0; x < kweatherModels.length;x++)
		{
			if(model.contains(kweatherModels[x]))
			{
				result = false;
			}
			
		}
		Log.d(TAG, "mode is " +result);
		return result;
		
	}
	/**
	 * Two independent tests, each requiring SDK_INT ≤ 15: a listed model as a substring of
	 * Build.MODEL, or a sales code equal to one of the four listed. Either one makes the result
	 * true.
	 */
	public static boolean isChinaICS() {
		boolean result = false;
		String model = android.os.Build.MODEL;
		for(int x = 0; x < chinaGalaxy3Model.length;x++)
		{
			if(model.contains(chinaGalaxy3Model[x]) && android.os.Build.VERSION.SDK_INT <= 15)
			{
				result = true;
			}
			
		}
		
		String salesCode = "";
		Process ifc=null;
		try {
			// Only the first output line is read. On IOException salesCode stays empty, and a null
			// from readLine also matches none of the codes.
			ifc = Runtime.getRuntime().exec("getprop ro.csc.sales_code");
			BufferedReader bis = new BufferedReader(new InputStreamReader(ifc.getInputStream()));
			salesCode = bis.readLine();
		} catch(IOException e)
		{
			
		}
		if(ifc != null)
		{
			// The process is destroyed once its line has been read.
			ifc.destroy();
		}
		if(("CHN".equals(salesCode) || "CHU".equals(salesCode) || "CHM".equals(salesCode) || "CTC".equals(salesCode))
				 && android.os.Build.VERSION.SDK_INT <= 15
				)
		{
			result = true;
		}
		Log.d(TAG, "model is "+model + " salecode is " +salesCode + " sdk : "+ android.os.Build.VERSION.SDK_INT+" isChinaICS is " + result);
		return result;
	}
	public static boolean isUseWeatherbug() {
		boolean result = false;
		File fp = new File(debug_folder+debug_weatherbug);
		if(fp.exists()) {
			Log.d(TAG,"Weatherbug mode");
			result = true;
		}
		
		return result;
	}
}
