/*
 * Encodes a map of binding names to RDF values as one JSON string and decodes it back, with
 * JSONUtil converting each value.
 */
package com.selrobex.drasator.protocols.http;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.openrdf.model.Value;

public final class ProtocolUtils {
	private ProtocolUtils() {
		throw new AssertionError();
	}
	
	public static String encodeBindings(Map<String, Value> theBindings) throws JSONException {
		JSONObject aObj = new JSONObject();
		
		for (Map.Entry<String, Value> aEntry : theBindings.entrySet()) {
			aObj.put(aEntry.getKey(), JSONUtil.valueToObject(aEntry.getValue()));
		}
		
		return aObj.toString();
	}
	
	public static Map<String, Value> decodeBindings(String theValue) throws JSONException {
		// A null or empty string gives an immutable empty map, while any other input gives a
		// mutable HashMap.
		if (Strings.isNullOrEmpty(theValue)) 
			return Collections.emptyMap();
		
		Map<String, Value> aMap = Maps.newHashMap();
		JSONObject aBindings = new JSONObject(theValue);
		
		Iterator<?> aKeys = aBindings.keys();
		while (aKeys.hasNext()) {
			String aKey = aKeys.next().toString();
			aMap.put(aKey, JSONUtil.objectToValue(aBindings.getJSONObject(aKey)));
		}
		
		return aMap;
	}
}
