package com.zenrivio.xd1ui.data;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Orders the categories of the "add devices" card: categories holding an
 * added item come first, so the progress ring grows with the number of added
 * categories. The sort is stable, so the given order stays within each part.
 */
public class ItemListComparator implements Comparator<ArrayList<AddAccountItem>> {

	@Override
	public int compare(ArrayList<AddAccountItem> lhs, ArrayList<AddAccountItem> rhs) {
		return (hasAdded(lhs) ? 0 : 1) - (hasAdded(rhs) ? 0 : 1);
	}

	private boolean hasAdded(ArrayList<AddAccountItem> items) {
		for (AddAccountItem item : items) {
			if (item.isAdded()) {
				return true;
			}
		}
		return false;
	}
}
