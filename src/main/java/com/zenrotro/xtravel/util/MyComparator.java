package com.zenrotro.xtravel.util;

import com.zenrotro.xtravel.model.City;

import java.util.Comparator;

public class MyComparator implements Comparator {
	@Override
	public int compare(Object lhs, Object rhs) {
		City c1 = (City) lhs;
		City c2 = (City) rhs;
		int flag = ((City) lhs).getOther().compareTo(
				((City) rhs).getOther());
		return flag;
	}

}
