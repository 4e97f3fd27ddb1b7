/*
 * Estimates sea-level pressure for a location from reference readings, each converted with
 * Util.calSeaLevel. calwithDistance blends the references by inverse distance. calculatate1
 * instead places six readings on a 6×6 grid in the static InfoListRows, by their longitude and
 * latitude ranks (MakeSort). It then spreads known values into neighbouring editable cells over
 * three sweeps (MakeResult) and reads back the cell holding self. The grid is shared by all calls
 * and rebuilt by each call.
 */
package com.sec.android.app.barometer.test;

import android.util.Log;

import com.sec.android.app.barometer.DataQuery.RefData;
import com.sec.android.app.barometer.DataQuery.RefDataList;
import com.sec.android.app.barometer.Util.Util;

import java.util.ArrayList;

public class CalExpectedPressure {
	private static String TAG = "CalExpectedPressure";
	private static ArrayList InfoListCols = new ArrayList();
	/**
	 * Indexed by longitude rank; each row is a list of six Position_info indexed by latitude rank,
	 * rebuilt by calculatate1.
	 */
	private static ArrayList InfoListRows = new ArrayList();
	

	
	
	/**
	 * Returns a sea-level pressure, not a station pressure; the refs are read in index order.
	 */
	public static float calwithDistance(RefDataList items) {
		
		ArrayList ref_sealevel = new ArrayList();
		ArrayList distance_weight = new ArrayList();
		
		float sum_distance_weight = 0;
		float expected_sea_pressure = 0;
		for(int i = 0; i < items.getCount(); i++)
		{
			ref_sealevel.add(Util.calSeaLevel(items.getRef(i).pressure, items.getRef(i).height));
			// Inverse-distance weight; the ×1000 cancels after normalising. Distances 1 and 3 with
			// sea levels 1010 and 1014 give 0.75·1010 + 0.25·1014 = 1011. An empty list returns 0,
			// and a ref at distance 0 its own sea level.
			if(items.getRef(i).distance == 0) return (Float)ref_sealevel.get(i);
			float weight = (1/items.getRef(i).distance*1000);
			distance_weight.add(weight);
			sum_distance_weight += weight;
		}
			
		for(int i = 0; i < ref_sealevel.size(); i++) {
			float weight = (Float)distance_weight.get(i);
			expected_sea_pressure += (Float)ref_sealevel.get(i) * weight/sum_distance_weight;
		}
		return expected_sea_pressure;
	}
	/**
	 * Appends self to the caller's list, so the list grows by one on every call. MakeSort ranks
	 * only indices 0–5, so the list needs at least six refs once self is added, and self reaches
	 * the grid only if it is among those six.
	 */
	public static float calculatate1(RefData self, RefDataList items) {
		items.add(self);
		InfoListCols.clear();
		InfoListRows.clear();
		// Each call starts from fresh cells: pressure 0 and editable.
		for(int x = 0; x < 6; x++)
		{
			ArrayList oneCol = new ArrayList();
			for(int y = 0; y < 6; y++)
			{
				oneCol.add(new CalExpectedPressure.Position_info());

			}
			InfoListRows.add(oneCol);
		}
		
		MakeSort(items);
		
		
		return MakeResult(self);
	}
	/**
	 * x is the longitude rank (row) and y the latitude rank (column), both 0–5.
	 */
	public static CalExpectedPressure.Position_info getPosition_info(int x,int y)
	{
		ArrayList oneCols = (ArrayList)InfoListRows.get(x);
		CalExpectedPressure.Position_info item = (CalExpectedPressure.Position_info)(oneCols.get(y)); 
		return item;
	}
	/**
	 * Returns the cell whose coordinates exactly equal cur's, or 0 if none does. MakeSort locks
	 * every cell with a nonzero sea level, so cur's cell is filled by spreading only when its own
	 * reading converts to 0 (for example pressure 0). Otherwise its own sea level comes back
	 * unchanged.
	 */
	private static float MakeResult(RefData cur)
	{
		float result = 0;
		// Three row-major sweeps with in-place updates, so a value written early in a sweep can
		// spread again later in that same sweep.
		for(int count = 3; count != 0; count--)
		{
			for(int i = 0; i < 6; i++)
			{
				for(int j = 0; j < 6; j++)
				{
					// Each filled cell pushes into every editable neighbour of its eight. An empty
					// neighbour copies the value, with 0.1 added on diagonals, and a filled one
					// becomes the mean. From 1010, an empty side cell gets 1010, an empty diagonal
					// gets 1010.1, and a neighbour at 1012 becomes 1011.
					if(0 != getPosition_info(i,j).sea_level_pressure )
					{
						if(((i-1)) >= 0 && (j-1) >= 0 && getPosition_info(i-1,j-1).beditable)
							getPosition_info(i-1,j-1).sea_level_pressure = (getPosition_info(i-1,j-1).sea_level_pressure==0)?getPosition_info(i,j).sea_level_pressure+0.1:(getPosition_info(i,j).sea_level_pressure+ getPosition_info(i-1,j-1).sea_level_pressure)/2;
						if(((i-1)) >= 0 && getPosition_info(i-1,j).beditable)
							getPosition_info(i-1,j).sea_level_pressure = (getPosition_info(i-1,j).sea_level_pressure==0)?getPosition_info(i,j).sea_level_pressure:(getPosition_info(i,j).sea_level_pressure+ getPosition_info(i-1,j).sea_level_pressure)/2;
						if(((i-1)) >= 0 && (j+1) < 6 && getPosition_info(i-1,j+1).beditable)
							getPosition_info(i-1,j+1).sea_level_pressure = (getPosition_info(i-1,j+1).sea_level_pressure==0)?getPosition_info(i,j).sea_level_pressure+0.1:(getPosition_info(i,j).sea_level_pressure+ getPosition_info(i-1,j+1).sea_level_pressure)/2;

						if(((j-1)) >= 0 && getPosition_info(i,j-1).beditable)
							getPosition_info(i,j-1).sea_level_pressure = (getPosition_info(i,j-1).sea_level_pressure==0)?getPosition_info(i,j).sea_level_pressure:(getPosition_info(i,j).sea_level_pressure+ getPosition_info(i,j-1).sea_level_pressure)/2;
						if(((j+1)) < 6 && getPosition_info(i,j+1).beditable)
							getPosition_info(i,j+1).sea_level_pressure = (getPosition_info(i,j+1).sea_level_pressure==0)?getPosition_info(i,j).sea_level_pressure:(getPosition_info(i,j).sea_level_pressure+ getPosition_info(i,j+1).sea_level_pressure)/2;

						if(((i+1)) < 6 && (j-1) >= 0 && getPosition_info(i+1,j-1).beditable)
							getPosition_info(i+1,j-1).sea_level_pressure = (getPosition_info(i+1,j-1).sea_level_pressure==0)?getPosition_info(i,j).sea_level_pressure+0.1:(getPosition_info(i,j).sea_level_pressure+ getPosition_info(i+1,j-1).sea_level_pressure)/2;
						if(((i+1)) < 6 && getPosition_info(i+1,j).beditable)
							getPosition_info(i+1,j).sea_level_pressure = (getPosition_info(i+1,j).sea_level_pressure==0)?getPosition_info(i,j).sea_level_pressure:(getPosition_info(i,j).sea_level_pressure+ getPosition_info(i+1,j).sea_level_pressure)/2;
						if(((i+1)) < 6 && (j+1) < 6 && getPosition_info(i+1,j+1).beditable)
							getPosition_info(i+1,j+1).sea_level_pressure = (getPosition_info(i+1,j+1).sea_level_pressure==0)?getPosition_info(i,j).sea_level_pressure+0.1:(getPosition_info(i,j).sea_level_pressure+ getPosition_info(i+1,j+1).sea_level_pressure)/2;
					}
				}
			}
		}
		Log.d(TAG,"after Cal");
		for(int i = 0; i < 6; i++)
		{
			StringBuffer sb = new StringBuffer();
			for(int j = 0; j < 6; j++)
			{
				sb.append(String.format("%f", (float)getPosition_info(i,j).sea_level_pressure)).append("   ");
			}
		}
		for(int i = 0; i < 6; i++)
		{
			for(int j = 0; j < 6; j++)
			{
				// Uses exact double comparison, and a later match overwrites an earlier one.
				if((getPosition_info(i,j).longitude == cur.longitude) && 
						(getPosition_info(i,j).latitude == cur.latitude))
				{
					result = (float)getPosition_info(i,j).sea_level_pressure;
				}
			}
		}
		
		return result;
	}
	/**
	 * A ref's row is the number of the six with a strictly greater longitude, and its column the
	 * number with a greater latitude. So the largest longitude goes to row 0 and the largest
	 * latitude to column 0. Equal values share a rank, so tied refs can land in one cell, where
	 * the later ref overwrites the earlier.
	 */
	private static void MakeSort(RefDataList items)
	{
		Position_info item;
		int longitude_rank=0,latitude_rank=0;
		for(int i = 0; i < 6; i++)
		{
			for(int j = 0; j < 6; j++)
			{
				if(items.getRef(i).longitude < items.getRef(j).longitude)
				{
					longitude_rank++;
				}
				if(items.getRef(i).latitude < items.getRef(j).latitude)
				{
					latitude_rank++;
				}
			}
			item = getPosition_info(longitude_rank,latitude_rank);
			item.setRefData(items.getRef(i));
			// Cells holding a nonzero reading are locked so MakeResult never changes them; a
			// reading that converts to 0 stays editable.
			if(item.sea_level_pressure != 0)
			{
				item.beditable = false;
			}
			else
			{
				item.beditable =true;
			}
			longitude_rank=0;
			latitude_rank=0;
		}
		for(int i = 0; i < 6; i++)
		{
			StringBuffer sb = new StringBuffer();
			for(int j = 0; j < 6; j++)
			{
				sb.append(String.format("%f", (float)getPosition_info(i,j).sea_level_pressure)).append("   ");
			}
		}
	}
	/**
	 * One grid cell: the coordinates of the ref placed there, its sea-level pressure (0 means
	 * empty), and whether MakeResult may change it.
	 */
	public static class Position_info {
		double latitude;
		double longitude;
		double sea_level_pressure = 0;
		boolean beditable = true;
		public Position_info() {
			sea_level_pressure = 0;
			beditable = true;
		}
		/**
		 * Stores the sea-level value rather than the raw pressure, so the grid spreads comparable
		 * values.
		 */
		public void setRefData(RefData item) {
			this.latitude = item.latitude;
			this.longitude = item.longitude;
			this.sea_level_pressure = Util.calSeaLevel(item.pressure,item.height);
		}
	}
}
