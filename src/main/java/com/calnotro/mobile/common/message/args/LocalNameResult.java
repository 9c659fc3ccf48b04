/*
 * Holds given, family and display name strings; the no-argument constructor leaves all three null
 * for later assignment.
 */
package com.calnotro.mobile.common.message.args;

public class LocalNameResult {

	public String given;
	public String family;
	public String display;
	
	public LocalNameResult() {
		
	}
	
	public LocalNameResult(String given, String family, String display) {
		this.given = given;
		this.family = family;
		this.display = display;
	}
	
}
