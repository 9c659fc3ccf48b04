/*
 * Serializable triple of key, type and hint describing a chat type, and the three-argument
 * constructor sets all three fields.
 */
package com.calnotro.mobile.ui.data;

import java.io.Serializable;

public class ChatTypeData implements Serializable {

	private static final long serialVersionUID = 1L;

	public String key;
	public String type;
	public String hint;

	public ChatTypeData() {

	}

	public ChatTypeData(String key, String type, String hint) {

		this.key = key;
		this.type = type;
		this.hint = hint;
	}
}
