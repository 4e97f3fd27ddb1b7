package com.sec.android.app.barometer.DataQuery;

class Yahoo_Data {
	public final static float hPaFormmHg = 1.33322368421f; // 1mmHg(torr) = 1.33322368421hPa
	public final static float mmForInch = 25.4f; // 1in = 25.4mm

	public boolean mIshPa = true;
	private float mPressure = 0.0f;
	/**
	 * Stays -100 until a condition element sets it.
	 */
	public int mTemperature = -100;

	// Returns the pressure in hPa, converting from inches of mercury if needed
	public float gethPaPressure() {
		if (mIshPa) {
			return mPressure;
		} else {
			// Inches go to mm, then to hPa. For example, 30 in × 25.4 = 762 mmHg × 1.33322 ≈
			// 1015.9 hPa.
			return mPressure * mmForInch * hPaFormmHg;
		}
	}

	public void setPressure(float pressure) {
		this.mPressure = pressure;
	}

	public String toString() {
		String strRes = "";
		strRes = "[" + mIshPa + "," + mPressure + "," + mTemperature + "]";
		return strRes;
	}
}
