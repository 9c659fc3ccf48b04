/*
 * Builds a one-line chat-list preview from a chat message: either a localized picture notice or
 * the text, optionally prefixed with the sender's display name. The typed-message overload
 * serializes to JSON and delegates to the JSONObject overload.
 */
package com.calnotro.mobile.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.calnotro.mobile.R;
import com.calnotro.mobile.nets.tcp.message.SC_NEW_CHAT_MSG_NOTI;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {

	public static String getNewChatMessage(Context context,
			SC_NEW_CHAT_MSG_NOTI.Msg msg, boolean isShowName) {
		String nsJsonString = ReflectionUtils.objectToJson(msg);
		JSONObject json = null;
		try {
			// On a parse failure json stays null, and the other overload then returns an empty
			// string.
			json = new JSONObject(nsJsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return getNewChatMessage(context, json, isShowName);
	}

	public static String getNewChatMessage(Context context, JSONObject msg,
			boolean isShowName) {
		String ret = null;
		String displayName = null;
		JSONObject message = null;

		if (msg == null) {
			return "";
		}

		try {
			// If "msg" is not a JSON object, the catch runs. The raw "msg" string is then
			// wrapped as {"text": ...}. displayName is left null if "disp_name" is missing.
			displayName = msg.optString("disp_name", null);
			message = new JSONObject(msg.getString("msg"));
		} catch (JSONException e) {
			try {
				message = new JSONObject();
				message.put("text", msg.getString("msg"));
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}

		// A picture takes precedence over text; isNull is true for a missing key as well as for a
		// JSON null.
		if (message != null && message.isNull("picture") == false) {
			if (TextUtils.isEmpty(displayName)) {
				ret = context.getString(R.string.chat_list_picture_anon_text);
			} else {
				ret = context.getString(R.string.chat_list_picture_text,
						displayName);
			}
		} else if (message == null || message.isNull("text") == false) {
			String text = null;
			try {
				text = message.getString("text");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (TextUtils.isEmpty(text) == false) {
				if (TextUtils.isEmpty(displayName) == false && isShowName) {
					// For example disp_name "Ann", msg "hi" (not JSON) and isShowName true give
					// "Ann: hi"; a message with neither key returns null.
					ret = String.format("%s: %s", displayName, text);
				} else {
					ret = text;
				}
			}
		}
		return ret;
	}
}
