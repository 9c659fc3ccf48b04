/*
 * Describes one selectable profile entry by code, display text, icon, color and order, with
 * equality decided by the code alone.
 */
package com.calnotro.mobile.ui.data;

import android.text.TextUtils;

public class AdviceProfileItemData {

	public String code;
	public String text;
	public String icon;
	public String color;
	public int order;
	public String status;
	public boolean hidden;
	public int index;

	public AdviceProfileItemData() {

	}

	public AdviceProfileItemData(String code, String text) {

		this.code = code;
		this.text = text;
	}

	public boolean equals(Object o) {

		boolean ret = false;

		if (o != null && o instanceof AdviceProfileItemData) {

			String value = ((AdviceProfileItemData) o).code;

			// Null or empty codes never match, so an entry without a code is not equal even to
			// itself.
			if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(value)) {

				ret = code.equals(value);
			}
		}
		return ret;
	}
}
