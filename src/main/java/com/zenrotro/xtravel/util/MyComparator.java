/*
 * Sorts City objects by the natural order of their getOther() values; any other type throws
 * ClassCastException.
 */
package com.zenrotro.xtravel.util;

import com.zenrotro.xtravel.model.City;

import java.util.Comparator;

public class MyComparator implements Comparator {
	@Override
	public int compare(Object lhs, Object rhs) {
		City c1 = (City) lhs;
		City c2 = (City) rhs;
		return c1.getOther().compareTo(c2.getOther());
	}

}
