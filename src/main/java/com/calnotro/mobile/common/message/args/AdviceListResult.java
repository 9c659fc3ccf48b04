/*
 * Payload holding two lists of advice items, regular entries and notices, both created empty so
 * receivers can append without null checks.
 */
package com.calnotro.mobile.common.message.args;

import com.calnotro.mobile.ui.data.AdviceListItemData;

import java.util.ArrayList;
import java.util.List;

public class AdviceListResult {

	public List<AdviceListItemData> itemList;
	public List<AdviceListItemData> noticeList;
	
	public AdviceListResult() {
		this.itemList = new ArrayList<AdviceListItemData>();
		this.noticeList = new ArrayList<AdviceListItemData>();
	}
	
}
