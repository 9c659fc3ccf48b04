/*
 * Base for JSON requests: the constructor looks up this class's PacketType through PacketHelper,
 * getParamJson turns the subclass's declared fields into a JSON object by reflection, and
 * getSequence hands out numbers from one counter shared by all requests. Compression stays on
 * unless a subclass overrides useCompress.
 */
package com.calnotro.mobile.nets.tcp.message;

import com.calnotro.mobile.nets.tcp.packet.PacketHelper;
import com.calnotro.mobile.nets.tcp.packet.PacketType;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseTcpRequest {
	/**
	 * Shared by every instance; both accessors lock on BaseTcpRequest.class, so resets and
	 * increments from different instances cannot interleave.
	 */
	private static int sMessageSequence = 0;
	private PacketType mPacketType;
	
	protected synchronized void initSequence() {
		synchronized (BaseTcpRequest.class) {
			sMessageSequence = 0;
		}
	}
	
	public BaseTcpRequest() {
		mPacketType = PacketHelper.getInstance().getPacketType(this.getClass());
	}

	public PacketType getPacketType() {
		return mPacketType;
	}
	
	public String getParamJson() {
		JSONObject jobj = new JSONObject();
		Class<? extends BaseTcpRequest> reqClass = getClass();
		// getDeclaredFields covers only the concrete class's own fields, private ones included, so
		// fields of superclasses such as mPacketType are not sent for subclasses.
		Field[] fields = reqClass.getDeclaredFields();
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
			
			// The field type picks the put overload; any other type goes through the String cast,
			// so JSON request fields must be arrays, objects, ints, longs or Strings.
			Class<?> clazz = f.getType();
			try {
				if (clazz.equals(JSONArray.class)) {
					jobj.put(name, (JSONArray) value);
				} else if (clazz.equals(JSONObject.class)) {
					jobj.put(name, (JSONObject) value);
				} else if (clazz.equals(int.class)) {
					jobj.put(name, (Integer) value);
				} else if (clazz.equals(long.class)) {
					jobj.put(name, (Long) value);
				} else {
					jobj.put(name, (String) value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return jobj.toString();
	}
	
	public boolean useCompress() {
		return true;
	}
	
	public synchronized int getSequence() {
		synchronized (BaseTcpRequest.class) {
			// Pre-increment: the first call after initSequence returns 1, the next 2.
			return ++sMessageSequence;
		}
	}
}
