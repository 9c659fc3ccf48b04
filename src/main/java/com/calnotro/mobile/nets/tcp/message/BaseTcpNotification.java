/*
 * Notification base that, after the normal JSON mapping, copies system_msg onto its own fields in
 * two passes: first the object without its "msg" key, then the nested "msg" object, so a nested
 * value overwrites an outer one with the same name.
 */
package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseTcpNotification extends BaseTcpResponse {
	public String chatter_id;
	public String room_id;
	public String disp_name;
	public String profile_image;
	public String msg;
	public long ts;
	public String type;
	public JSONObject system_msg;

	@Override
	public boolean setParamJson(String json) {
		boolean isSuccrss = super.setParamJson(json);
		if (system_msg != null) {
			JSONObject subMessage = null;
			if (system_msg.has("msg")) {
				try {
					subMessage = system_msg.getJSONObject("msg");
					// This changes system_msg itself, so the first pass sees only the outer keys,
					// and the stored field no longer holds "msg" afterwards.
					system_msg.remove("msg");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			setParams(this, system_msg.toString());
			if (subMessage != null) {
				setParams(this, subMessage.toString());
			}
		}
		
		// The result reflects only the top-level parse; failures in the system_msg passes do not
		// change it.
		return isSuccrss;
	}
}
