/*
 * Wraps a JsonOptionsObject subtype parsed from JSON by the Gson instance that
 * JsonOptionsObject.getGson() supplies, and hands serialization back to the wrapped object.
 */
package com.selrobex.drasator.protocols.http.admin;

import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * 
 * An object for serialize/deserialize JSON objects.
 * 
 */
public final class JsonSerializableOptions<T extends JsonOptionsObject> {

	private T mObject;

	public JsonSerializableOptions(String theJson, Class<T> theClass) {
		mObject = fromJsonString(theJson, theClass);
	}

	/**
	 * The Type overload accepts generic types, such as a parameterized type token, which a Class
	 * can't express.
	 */
	public JsonSerializableOptions(final String theJson, final Type theType) {
		mObject = fromJsonString(theJson, theType);
	}

	/**
	 * @return the object
	 */
	public T getObject() {
		return mObject;
	}

	/**
	 * @param theObject
	 *            the object to set
	 */
	public void setObject(final T theObject) {
		mObject = theObject;
	}

	public String toJsonString() {
		// If parsing produced null, as Gson does for null input, this method and toJsonObject
		// throw NullPointerException until setObject supplies an object.
		return mObject.toJsonString();
	}

	public JsonObject toJsonObject() {
		return mObject.toJsonObject();
	}

	private T fromJsonString(final String theJson, final Class<T> theClass) {
		return JsonOptionsObject.getGson().fromJson(theJson, theClass);
	}

	private T fromJsonString(final String theJson, final Type theType) {
		return JsonOptionsObject.getGson().fromJson(theJson, theType);
	}
}
