/*
 * Holds an image reference, its thumbnail and two flags, with equality decided by the image value
 * alone.
 */
package com.calnotro.mobile.ui.data;

import android.text.TextUtils;

public class AdviceImageData {

	public String image;
	public String thumbnail;
	public boolean isCamera;
	public boolean isModify;

	public AdviceImageData() {

	}

	public AdviceImageData(String image, String thumbnail) {

		this.image = image;
		this.thumbnail = thumbnail;
	}

	public boolean equals(Object o) {

		boolean ret = false;

		if (o != null && o instanceof AdviceImageData) {

			String value = ((AdviceImageData) o).image;

			// Null or empty images never match, so such an entry is not equal even to itself.
			if (!TextUtils.isEmpty(image) && !TextUtils.isEmpty(value)) {

				ret = image.equals(value);
			}
		}
		return ret;
	}
}
