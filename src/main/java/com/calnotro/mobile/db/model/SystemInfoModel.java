/*
 * Generic row whose type selects either a system notice or an advice category.
 */
package com.calnotro.mobile.db.model;

public class SystemInfoModel extends BaseModel {

	public final static int TYPE_SYSTEM_NOTICE = 0;
	public final static int TYPE_ADVICE_CATEGORY = 1;

	public int type;
	public String textField;
	public long intField;
}
