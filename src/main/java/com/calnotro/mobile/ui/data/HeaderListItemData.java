/*
 * Base for list rows, whose isHeader flag separates section headers from items.
 */
package com.calnotro.mobile.ui.data;

public class HeaderListItemData {

	public boolean isHeader = false;
}
