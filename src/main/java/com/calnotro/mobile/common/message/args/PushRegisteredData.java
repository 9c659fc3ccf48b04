/*
 * Holds a registration id and a GCM flag; the id starts null until assigned.
 */
package com.calnotro.mobile.common.message.args;

public class PushRegisteredData {
	public boolean isGCM;
	public String registeredId;
	
	public PushRegisteredData() {
		
	}
	
	public PushRegisteredData(boolean isGCM) {
		this.isGCM = isGCM;
	}
}
