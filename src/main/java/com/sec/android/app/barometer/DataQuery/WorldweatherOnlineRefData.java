/*
 * Fetches current conditions for a coordinate over HTTP and returns pressure and observation times
 * as one tab-separated string instead of a RefDataList. It does not extend RefPressureQuery and
 * ignores the Handler it receives. GetRefPressure reads the whole body into a string, and three
 * parsers cut out the text of the first pressure, localObsDateTime and observation_time elements
 * by plain string search, not XML parsing. Any exception yields an empty string, because nothing
 * is appended until all three parsers succeed.
 */
package com.sec.android.app.barometer.DataQuery;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WorldweatherOnlineRefData {
	private static final String TAG = "WorldweatherOnlineRefData";
	
	public static final String TAG_PRESSURE_UNIT = "pres";
	public static final String TAG_PRESSURE = "pressure";
    public static final String TAG_LONGITUDE = "lon";
    public static final String TAG_LATITUDE  = "lat";

    /**
     * 25.4 millimetres make one inch, and 1.3332237 hectopascals make one millimetre of mercury.
     */
    public static final float mmForInch = 25.4f;
	public static final float hPaFormmHg = 1.3332237f;
	
	public static final String STR_PRESSURE_UNIT_KPA = "kPa";
	public static final String STR_PRESSURE_UNIT_IN = "IN";
	
	public WorldweatherOnlineRefData(Handler hdl) {}
	
	public String GetRefPressure(double longitude, double latitude) {
		String lotTime="";
		String obsTime="";
		StringBuffer sb = new StringBuffer();
		
        try {
          // q is latitude then longitude, for example "37.5,127.0"; Double.toString always uses
          // '.', whatever the locale.
          HttpGet weatherService1Request = new HttpGet("http://free.worldweatheronline.com/feed/weather.ashx?key=YOUR_API_KEY&q=" 
        		+ Double.toString(latitude) + "," + Double.toString(longitude) +"&fx=no&cc=yes&date=today&extra=localObsTime&format=xml&includeLocation=yes");
          HttpParams httpParameters = new BasicHttpParams();
          // 45 seconds for both connecting and reading, longer than the 30 seconds of the other
          // queries.
          int timeoutConnection = 45000;
          HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
          int timeoutSocket = 45000;
          HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
          HttpClient weatherService1Client = new DefaultHttpClient(httpParameters);
          HttpResponse weatherService1Response = weatherService1Client.execute(weatherService1Request);
          BufferedReader in = new BufferedReader(new InputStreamReader(weatherService1Response.getEntity().getContent()));
          String page = "";
          
          // readLine drops line terminators, so the page becomes one line, and element text that
          // spanned lines is joined with nothing between.
          String line = in.readLine();
          while(line != null)
          {
              page += line;
              line = in.readLine();
          }
          
          in.close();

          float v_fSLPressure = slpParser(page);
          lotTime = lotParser(page);
          obsTime = obsTimeParser(page);
          
          Log.d(TAG, "WorldweatherOnline : " + v_fSLPressure + " " + obsTime + " " + lotTime);
          // The result is obsTime, tab, lotTime, tab, pressure; obsTime "A", an empty lotTime and
          // pressure 1012.0 give "A\t\t1012.0".
          sb.append(obsTime).append("\t").append(lotTime).append("\t");
          sb.append(v_fSLPressure);

        } catch(Exception e) {
        	Log.e(TAG, "Error in network call", e);
        }
        return sb.toString();
    } 
	
    private float slpParser(String page)
    {
        // Stays 0 when the page has no <pressure> tag.
        float v_fSLPressure = 0;
        if(page.contains("<pressure>"))
        {
            // 10 is the length of "<pressure>", so the text starts right after the opening tag and
            // ends at the first closing tag. A missing closing tag gives index -1, and subSequence
            // throws. Non-numeric text throws NumberFormatException. Either exception is caught in
            // GetRefPressure, which then returns "".
            v_fSLPressure = Float.valueOf(page.subSequence(page.indexOf("<pressure>") + 10, page.indexOf("</pressure>")).toString()).floatValue();
        }
        return v_fSLPressure;
    }
    
    private String lotParser(String page)
    {
        String lotTime = "";
        if(page.contains("<localObsDateTime>"))
        {
            // 18 is the length of "<localObsDateTime>"; the result is empty when that tag is
            // absent.
            lotTime = page.subSequence(page.indexOf("<localObsDateTime>") + 18, page.indexOf("</localObsDateTime>")).toString();
        }
          return lotTime;
    }
    
    private String obsTimeParser(String page)
    {
    	String obsTime = "";
        if(page.contains("<observation_time>"))
        {	
            // 18 is the length of "<observation_time>"; the result is empty when that tag is
            // absent.
            obsTime = page.subSequence(page.indexOf("<observation_time>") + 18, page.indexOf("</observation_time>")).toString();
        }
          return obsTime;
    }
}
