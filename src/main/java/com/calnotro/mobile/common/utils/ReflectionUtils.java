/*
 * Copies values between org.json text and plain objects by reflection over public fields.
 * jsonToObject fills an existing instance key by key, using getValue and setValue for String, int,
 * long, JSONArray and JSONObject fields and recursing into any other field type. objectToJson
 * writes those fields back out, and jsonArrayToList builds one new instance per array element.
 * Every JSON and reflection error is swallowed, so a failure shows only as skipped fields or
 * elements.
 */
package com.calnotro.mobile.common.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReflectionUtils {
	/**
	 * If the text does not parse as a JSON array, the list is left unchanged.
	 */
	public static <T> void jsonArrayToList( String jsonArray, List<T> list, Class<?> typeParameterClass ) {
		try {
			JSONArray jArray = new JSONArray( jsonArray );
			jsonArrayToList( jArray, list, typeParameterClass );
		} catch ( JSONException e ) {
		}
	}

	/**
	 * Each element is read as text, and elements equal to "[]" are skipped. The element type needs
	 * an accessible no-argument constructor; if it cannot be built, the element is dropped. If the
	 * text is not a JSON object, the raw string itself is added to the list.
	 */
	public static <T> void jsonArrayToList( JSONArray jsonArray, List<T> list, Class<?> typeParameterClass ) {
		int nSize = jsonArray.length();
		for ( int i = 0; i < nSize; ++i ) {
			String jsonObject = null;
			try {
				jsonObject = jsonArray.getString( i );
				if ( jsonObject == null || jsonObject.equals( "[]" ) ) continue;
			} catch ( JSONException e ) {
			}

			if ( jsonObject != null ) {
				Object object = null;
				try {
					object = typeParameterClass.newInstance();
				} catch ( Exception e ) {
				}

				if ( object != null ) {
					boolean isOK = jsonToObject( object, jsonObject );
					if ( isOK ) {
						list.add( (T) object );
					} else {
						list.add( (T) jsonObject );
					}
				}
			}
		}
	}

	/**
	 * Returns false only when the top-level text fails to parse. Keys with no matching public
	 * field, including inherited ones, are ignored, and a failed nested parse still leaves an
	 * empty nested instance in the field.
	 */
	public static boolean jsonToObject( Object object, String json ) {
		boolean isOK = true;

		JSONObject jo = null;
		try {
			jo = new JSONObject( json );
		} catch ( Exception e ) {
			isOK = false;
			return isOK;
		}

		Iterator<String> iterator = jo.keys();
		while ( iterator.hasNext() ) {
			String key = iterator.next();

			Field field = null;
			try {
				field = object.getClass().getField( key );
			} catch ( NoSuchFieldException e ) {
			}

			if ( field != null ) {
				field.setAccessible( true );
				Class<?> fieldType = field.getType();

				Object value = getValue( jo, key, fieldType );
				// Types that getValue does not handle go through this path: the nested value is
				// read as a string and parsed into a fresh instance. Primitive types such as
				// boolean and double cannot be instantiated, so those fields keep their current
				// value.
				if ( value == null ) {
					try {
						value = fieldType.newInstance();
					} catch ( Exception e ) {
					}

					String sValue = null;
					try {
						sValue = jo.getString( key );
					} catch ( JSONException e ) {
					}

					if ( value != null ) jsonToObject( value, sValue );
				}

				if ( value != null ) setValue( object, field, fieldType, value );
			}
		}
		return isOK;
	}

	public static String objectToJson( Object object ) {
		JSONObject json = new JSONObject();
		Field[] fields = object.getClass().getFields();
		for ( Field field : fields ) {
			// Skipping static fields of the object's own type prevents endless recursion through a
			// self-reference.
			if ( Modifier.isStatic( field.getModifiers() ) && field.getType().equals( object.getClass() ) ) continue;
			field.setAccessible( true );
			Object value;
			String fieldName;
			try {
				value = field.get( object );
				// Null fields are left out of the output rather than written as JSON null.
				if ( value == null ) continue;
				fieldName = field.getName();
			} catch ( Exception e ) {
				continue;
			}

			Class<?> fieldType = field.getType();
			try {
				if ( fieldType.equals( JSONArray.class ) ) {
					json.put( fieldName, (JSONArray) value );
				} else if ( fieldType.equals( JSONObject.class ) ) {
					json.put( fieldName, (JSONObject) value );
				} else if ( fieldType.equals( int.class ) ) {
					json.put( fieldName, (Integer) value );
				} else if ( fieldType.equals( long.class ) ) {
					json.put( fieldName, (Long) value );
				} else if ( fieldType.equals( boolean.class ) ) {
					json.put( fieldName, ( (Boolean) value ).booleanValue() );
				} else if ( fieldType.equals( double.class ) ) {
					json.put( fieldName, ( (Double) value ).doubleValue() );
				} else if ( fieldType.equals( String.class ) ) {
					json.put( fieldName, (String) value );
				} else {
					// The nested object is stored as a JSON string, not a nested object, which
					// matches how jsonToObject reads it back with getString.
					json.put( fieldName, objectToJson( value ) );
				}
			} catch ( JSONException e ) {
			}
		}
		return json.toString();
	}

	/**
	 * Returns null for an unsupported type or for a missing or mismatched key; callers treat null
	 * as a signal to try a nested object.
	 */
	public static Object getValue( JSONObject jo, String name, Object fieldType ) {
		Object value = null;
		try {
			if ( fieldType.equals( String.class ) ) {
				value = jo.getString( name );
			} else if ( fieldType.equals( int.class ) ) {
				value = jo.getInt( name );
			} else if ( fieldType.equals( long.class ) ) {
				value = jo.getLong( name );
			} else if ( fieldType.equals( JSONArray.class ) ) {
				value = jo.getJSONArray( name );
			} else if ( fieldType.equals( JSONObject.class ) ) {
				value = jo.getJSONObject( name );
			}
		} catch ( JSONException e ) {
		}
		return value;
	}

	/**
	 * Every failure is swallowed, leaving the field unchanged.
	 */
	public static void setValue( Object object, Field field, Object fieldType, Object value ) {
		try {
			if ( fieldType.equals( String.class ) ) {
				field.set( object, (String) value );
			} else if ( fieldType.equals( int.class ) ) {
				field.setInt( object, (Integer) value );
			} else if ( fieldType.equals( long.class ) ) {
				field.setLong( object, (Long) value );
			} else if ( fieldType.equals( JSONArray.class ) ) {
				field.set( object, value );
			} else if ( fieldType.equals( JSONObject.class ) ) {
				field.set( object, value );
			} else {
				field.set( object, value );
			}
		} catch ( Exception e ) {
		}
	}
}
