/*
 * Base for JSON responses: setParamJson maps each top-level key onto the public field of the same
 * name through ReflectionUtils, recursing into nested objects, then posts APP_SHOW_ERROR to
 * UIApplication when a parsed response has a non-zero responseCode. isSuccess defaults to
 * responseCode == 0, and subclasses replace it with opcode checks. extraData is an untyped slot
 * that callers may attach to a response.
 */
package com.calnotro.mobile.nets.tcp.message;

import com.calnotro.mobile.app.UIApplication;
import com.calnotro.mobile.common.message.MessageManager;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.utils.ReflectionUtils;
import com.calnotro.mobile.nets.tcp.packet.PacketHelper;
import com.calnotro.mobile.nets.tcp.packet.PacketType;

import java.lang.reflect.Field;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseTcpResponse {
	private PacketType mPacketType;
	
	public boolean isNotification() {
		return mPacketType.isNotification;
	}
	
	public int responseCode;
	public String opcode;
	public String opcode_text;	
	private Object extraData;
	
	public BaseTcpResponse() {
		mPacketType = PacketHelper.getInstance().getPacketType(this.getClass());
	}
	
	public boolean setParamJson(String json) {
		boolean isSuccess = setParams(this, json);
		// The error is posted only after a successful parse; a payload without a responseCode key
		// leaves it at 0, so nothing is posted.
		if (isSuccess && responseCode != 0) {
			MessageManager.getInstance().post(
					MessageType.APP_SHOW_ERROR, this, UIApplication.class);
		}
		return isSuccess;
	}
	
	@SuppressWarnings("unchecked")
	protected boolean setParams(Object classInstance, String json) {
		if (json == null) {
			return false;
		}
		
		// The text "[]" counts as no data: it returns false and leaves every field unchanged.
		if (json == null || json.equals("[]")) {
			return false;
		}
		
		JSONObject jobj = null;
		
		try {
			jobj = new JSONObject(json);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		Iterator<String> nameItr = jobj.keys();
		while (nameItr.hasNext()) {
			String name = nameItr.next();
			
			Field f = null;
			try {
				// getField finds public fields only, inherited ones included; a key with no
				// matching field is logged and skipped.
				f = classInstance.getClass().getField(name);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
			
			if (f != null) {
				f.setAccessible(true);
				
				Class<?> clazz = f.getType();
				// When this yields null, a fresh instance of the field's type is made with its
				// no-argument constructor and filled by a recursive call on the key's text.
				Object value = ReflectionUtils.getValue(jobj, name, clazz);
				if (value == null) {
					// Nested object: create an instance and fill it from the sub-JSON
					try {
						value = (Object) ((Class<Object>) clazz).newInstance();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					String json2 = null;
					try {
						json2 = jobj.getString(name);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					setParams(value, json2);
				}
				
				if (value != null) {
					ReflectionUtils.setValue(classInstance, f, clazz, value);
				}
			}
		}
		
		// True once the JSON parses, even if no key matched a field.
		return true;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		Class<?> reqClass = getClass();
		// getFields, unlike the request's getDeclaredFields, also covers public superclass fields,
		// so responseCode, opcode and opcode_text are listed next to subclass fields.
		Field[] fields = reqClass.getFields();
		for (Field f : fields) {
			f.setAccessible(true);
			
			Object value = null;
			String name = null;
			try {
				value = f.get(this);
				name = f.getName();
			} catch (Exception e) {
				continue;
			}
			
			builder.append(name).append(" = ").append(value).append("\n");
		}
		
		return builder.toString();
	}

	public boolean isSuccess() {
		return responseCode == 0;
	}
	
	public void setExtraData(Object extraData) {
		this.extraData = extraData;
	}
	
	public Object getExtraData() {
		return extraData;
	}
}
