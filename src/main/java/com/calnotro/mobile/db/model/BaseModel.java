/*
 * Reflection-based mapping that every model shares: public instance fields serve as both JSON keys
 * and database column names. setJson fills fields from a JSONObject, setCursor fills them from the
 * current row of a Cursor, and toValues turns them back into ContentValues for writing. Fields are
 * matched by exact name, so renaming a subclass field changes the JSON key and the column it maps
 * to.
 */
package com.calnotro.mobile.db.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseModel {

	/**
	 * setCursor fills the row id from an _id column, but toValues leaves it out, so it is never
	 * among the values written.
	 */
	public int _id;
	/**
	 * Protected, so getFields never returns it and it is never mapped.
	 */
	protected final String TAG = getClass().getSimpleName();
	
	public BaseModel(){
		
	}
	
	/**
	 * Keys with no matching public field are logged and skipped. Each value is read with the
	 * getter for the field's type, so a JSON string "5" still fills an int field through getInt's
	 * coercion; a read that fails leaves the field unchanged.
	 */
	public void setJson(JSONObject json){
		Iterator<String> keysItr = json.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Field field = null;
            try {
            	field = getClass().getField(key);
			} catch (NoSuchFieldException e1) {
				e1.printStackTrace();
			}
            if(field == null) continue;
            Class<?> typeClass = field.getType();
            Object value = null; 
			try {
				if(typeClass.equals(String.class)){
					value = json.getString(key);
				}else if(typeClass.equals(int.class)){
					value = json.getInt(key);
				}else if(typeClass.equals(long.class)){
					value = json.getLong(key);
				}else{
					value = json.get(key);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(value != null){
				try {
					if(typeClass.equals(String.class)){
						String v = (String) value;
						field.set(this, v);
					}else if(typeClass.equals(int.class)){
						int v = (Integer) value;
						field.setInt(this, v);
					}else if(typeClass.equals(long.class)){
						long v = (Long) value;
						field.setLong(this, v);
					}else{
						// Other types get the raw JSON value; a type mismatch is caught and
						// logged, and the field keeps its value.
						field.set(this, value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        }
	}
	
	@SuppressLint("DefaultLocale")
	public boolean setCursor(Cursor cursor){
		Object value =null;
		Field[] fields = this.getClass().getFields();
		for (Field field : fields) {
			String name = field.getName();
			Class<?> typeClass = field.getType();
			int flags = field.getModifiers();
			if(Modifier.isPublic(flags) && !Modifier.isStatic(flags)){
				int index = cursor.getColumnIndex(name);
				if (index != -1) {
					try {
						if (typeClass.equals(String.class)) {
							value = cursor.getString(index);
						} else if (typeClass.equals(long.class)) {
							value = cursor.getLong(index);
						} else if (typeClass.equals(int.class)) {
							value = cursor.getInt(index);
							
						}else if(typeClass.equals(boolean.class)){
							// Booleans are stored as integers and only 1 reads as true, so a
							// stored 2 gives false.
							value = cursor.getInt(index) == 1;
						} else if (typeClass.equals(byte[].class)) {
							value = cursor.getBlob(index);
						} else {
							value = cursor.getString(index);
						}
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
					// A NULL column returns a null string, which is skipped so the field keeps its
					// prior value.
					if (value != null) {
						try {
							if (typeClass.equals(String.class)) {
								String v = (String) value;
								field.set(this, v);
							} else if (typeClass.equals(long.class)) {
								long v = (Long) value;
								field.setLong(this, v);
							} else if (typeClass.equals(int.class)) {
								int v = (Integer) value;
								field.setInt(this, v);
							}else if(typeClass.equals(boolean.class)){
								boolean v = (Boolean) value;
								field.setBoolean(this, v);
							} else {
								field.set(this, value);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		return true;
	}
	
	/**
	 * Keys each entry by field name, skipping _id and static fields.
	 */
	public ContentValues toValues() {
		String name;
		ContentValues values = new ContentValues();
		Field[] fields = this.getClass().getFields();
		for (Field field : fields) {
			name = field.getName();
			if("_id".equals(name)) continue;
			Class<?> typeClass = field.getType();
			int flags = field.getModifiers();
			if(Modifier.isPublic(flags) && !Modifier.isStatic(flags)){
				Object value = null;
				try {
					value = field.get(this);
					name = field.getName();
				} catch (Exception e) {
					continue;
				}
				try {
					if(typeClass.equals(int.class)){
						values.put(name, (Integer) value);
					}else if(typeClass.equals(long.class)){
						values.put(name, (Long) value);
					}else if(typeClass.equals(boolean.class)){
						values.put(name, (Boolean) value);
					}else{
						// Any other type is put as a String; a failing cast is logged and that key
						// is left out.
						values.put(name, (String) value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return values;
	}
	
}
