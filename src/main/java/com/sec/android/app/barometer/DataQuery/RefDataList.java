/*
 * Wraps an ArrayList of RefData as the result type of RefPressureQuery.GetRefPressure, with
 * append, indexed read, size, a tab-joined string and an iterator that cannot remove.
 */
package com.sec.android.app.barometer.DataQuery;

import java.util.ArrayList;
import java.util.Iterator;

public class RefDataList implements Iterable<RefData>
{
	private ArrayList<RefData> list = null;

	public RefDataList() {
		list = new ArrayList<RefData>();
	}

	public void add(RefData val) {
		list.add(val);
	}

	/**
	 * Index must be from 0 to getCount()-1; otherwise ArrayList throws IndexOutOfBoundsException.
	 */
	public RefData getRef(int index) {
		return list.get(index);
	}

	public int getCount() {
		return list.size();
	}

	public String toString() {
		StringBuffer oneLine = new StringBuffer();

		// Each entry is followed by a tab, so non-empty output ends with one; an empty list gives
		// "".
		for(int i=0 ; i<list.size(); i++) {
			oneLine.append(list.get(i).toString()).append("\t");
		}
		return oneLine.toString();
	}

	@Override
	public Iterator<RefData> iterator() {
		// Reads the live list by position, and calling next() past the end throws
		// IndexOutOfBoundsException from ArrayList.get.
		return new Iterator<RefData>() {
			int index = 0;

			@Override
			public boolean hasNext() {
				return (index < list.size());
			}

			@Override
			public RefData next() {
				return list.get(index++);
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException(
						"RefPressureValue is not support remove");
			}
		};
	}
}
