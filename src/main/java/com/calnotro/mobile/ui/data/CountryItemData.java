/*
 * Serializable country row for a header-style list, with sort order, name, code, number, section
 * and search text, whose getters return uppercase copies.
 */
package com.calnotro.mobile.ui.data;

import android.text.TextUtils;

import java.io.Serializable;

public class CountryItemData extends HeaderListItemData implements Serializable  {

	private static final long serialVersionUID = 1L;

	public int sort;
	public String name;
	public String code;
	public String number;
	public String section;
	public String search;
	
	/**
	 * Each getter returns an empty string for a null or empty field, otherwise the value
	 * upper-cased in the default locale, so "kr" becomes "KR".
	 */
	public String getName() {
		
		String value = "";
		
		if (!TextUtils.isEmpty(this.name)) value = this.name.toUpperCase();
		
		return value;
	}
	
	public String getCode() {
		
		String value = "";
		
		if (!TextUtils.isEmpty(this.code)) value = this.code.toUpperCase();
		
		return value;
	}
	
	public String getNumber() {
		
		String value = "";
		
		if (!TextUtils.isEmpty(this.number)) value = this.number.toUpperCase();
		
		return value;
	}
	
	public String getSearch() {
		
		String value = "";
		
		if (!TextUtils.isEmpty(this.search)) value = this.search.toUpperCase();
		
		return value;
	}
}
