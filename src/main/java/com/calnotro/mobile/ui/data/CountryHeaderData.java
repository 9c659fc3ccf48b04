/*
 * Section header row for a country list, with a title and an index.
 */
package com.calnotro.mobile.ui.data;

public class CountryHeaderData extends HeaderListItemData {

	public String title;
	public int index;

}
