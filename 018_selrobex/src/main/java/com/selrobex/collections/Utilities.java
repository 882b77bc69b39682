/*
 * Static helpers for the collections code. They generate random ids from a prefix plus a UUID, and
 * convert Java values to RDF Values for query filters (castValue, which SPARQLBuilder uses). They
 * also merge two LDObjects property by property and reverse JSON backslash escapes. ensureId and
 * ensureIdWithNamespace return an object's existing id, or a newly generated one that they do not
 * store on the object.
 */
package com.selrobex.collections;

import com.selrobex.collections.impl.BasicLDObject;
import com.selrobex.jsonld.JsonLDImpl;
import com.selrobex.jsonld.types.JsonIRI;
import com.selrobex.jsonld.types.JsonLDValue;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.SimpleValueFactory;

public final class Utilities {
	public static String generateCollectionId() {
		return generateIndividualAsString("Collection");
	}
	
	public static JsonIRI generateIndividualId(String theNamespace) {
		// The namespace is concatenated as is, e.g. "ns:" gives "ns:DrasatorInd-" followed by a
		// UUID, so it must end with its own separator.
		return new JsonIRI(theNamespace + generateIndividualAsString("DrasatorInd"));
	}
	
	public static String generateIndividualAsString(String thePrefix) {
		return thePrefix + "-" + UUID.randomUUID();
	}
	
	/**
	 * IRIs are expanded against the context, JsonLDValue yields its literal, and strings and boxed
	 * primitives become typed literals. Lists are flattened recursively, and any other type, null
	 * included, yields an empty list.
	 */
	public static List<Value> castValue(Object theObjVal, Map<String, JsonIRI> theContext) {
		ValueFactory vFact = SimpleValueFactory.getInstance();
		List<Value> aListVal = Lists.<Value>newArrayList();
		Value aVal = null;

		if (theObjVal instanceof JsonIRI) {
			aVal = JsonLDImpl.expandURI((JsonIRI) theObjVal, theContext);
		} else if (theObjVal instanceof JsonLDValue) {
			aVal = ((JsonLDValue) theObjVal).getLiteral();
		} else if (theObjVal instanceof Boolean) {
			aVal = vFact.createLiteral(((Boolean) theObjVal).booleanValue());
		} else if (theObjVal instanceof String) {
			aVal = vFact.createLiteral(theObjVal.toString());
		} else if (theObjVal instanceof Character) {
			aVal = vFact.createLiteral(((Character) theObjVal).charValue());
		} else if (theObjVal instanceof Integer) {
			aVal = vFact.createLiteral(((Integer) theObjVal).intValue());
		} else if (theObjVal instanceof Long) {
			aVal = vFact.createLiteral(((Long) theObjVal).longValue());
		} else if (theObjVal instanceof Float) {
			aVal = vFact.createLiteral(((Float) theObjVal).floatValue());
		} else if (theObjVal instanceof Double) {
			aVal = vFact.createLiteral(((Double) theObjVal).doubleValue());
		} else if (theObjVal instanceof GregorianCalendar) {
			try {
				GregorianCalendar aDate = (GregorianCalendar) theObjVal;
				// Calendar months are zero-based, hence +1; ZONE_OFFSET is in milliseconds and
				// excludes daylight saving, so +01:00 gives 3600000 / 60000 = 60 minutes. Only the
				// date is kept.
				XMLGregorianCalendar aCal = DatatypeFactory.newInstance()
						.newXMLGregorianCalendarDate(aDate.get(Calendar.YEAR),
								aDate.get(Calendar.MONTH) + 1, aDate.get(Calendar.DATE),
								aDate.get(Calendar.ZONE_OFFSET) / 60000);
				aVal = vFact.createLiteral(aCal);
			} catch (DatatypeConfigurationException dce) {
                // Rethrows the configuration failure unchecked.
                Throwables.propagate(dce);
			}
		} else if (theObjVal instanceof List<?>) {

			// aVal stays null on this branch, so the result holds only the flattened items.
			List<Object> aListOfObjs = (List<Object>) theObjVal;
			for (Object aObj : aListOfObjs) {
				aListVal.addAll(castValue(aObj, theContext));
			}
		}
		if (aVal != null) {
			aListVal.add(aVal);
		}
		return aListVal;
	}
	
	/**
	 * Values from theObj1 are copied first. For a key present in both, two LDObjects are merged
	 * recursively. Otherwise the values are combined into a list with theObj2's items first, e.g.
	 * {a:1} and {a:2} build [2,1] under a.
	 */
	public static LDObject mergeProperties(LDObject theObj1, LDObject theObj2) {
		LDObject aMergedObj = new BasicLDObject();
		Map<String, Object> aObj1Map = theObj1.getProperties();
		Map<String, Object> aObj2Map = theObj2.getProperties();

		for (Object aProp : aObj1Map.keySet()) {
			aMergedObj.append(aProp.toString(), aObj1Map.get(aProp));
		}

		for (Object aProp : aObj2Map.keySet()) {
			Object aVal = aObj2Map.get(aProp);
			if (!aMergedObj.containsKey(aProp))
				aMergedObj.append(aProp.toString(), aVal);
            else if (aVal instanceof LDObject && aMergedObj.get(aProp) instanceof LDObject)
				aMergedObj.append(aProp.toString(),
                        mergeProperties((LDObject)aVal, (LDObject)aMergedObj.get(aProp)));
            else if(aVal instanceof List<?>){
				Object aFVal = aMergedObj.get(aProp);
				List<Object> aNewList = Lists.<Object>newArrayList((List<Object>)aVal);
				if(aFVal instanceof List<?>){
					aNewList.addAll(((List<Object>)aFVal));
					aMergedObj.append(aProp.toString(), aNewList);
				}
				else {
					aNewList.add(aFVal);
					aMergedObj.append(aProp.toString(), aNewList);
				}
            }
			else {
				List<Object>aValList = Lists.<Object>newArrayList();
				aValList.add(aVal);
				Object aFVal = aMergedObj.get(aProp);
				if(aFVal instanceof List<?>){
					aValList.addAll(((List<Object>)aFVal));
				}
				else {
					aValList.add(aFVal);
				}
				aMergedObj.append(aProp.toString(),
						aValList);
			}
		}
		return aMergedObj;
	}

	/**
	 * Reverses JSON-style backslash escapes. Escaped backslashes are split out first, so the
	 * other escapes are applied only to the text between them.
	 */
	public static String unescape(String theStr){
		// Splits on each two-character escaped backslash; limit -1 keeps trailing empty parts. For
		// a, \, \, n this gives ["a", "n"], and rejoining yields a literal backslash followed by n
		// rather than a newline.
		String[] aParts = theStr.split("\\\\\\\\", -1);
		StringBuilder aResult = new StringBuilder();
		for (int i = 0; i < aParts.length; i++) {
			String aPart = aParts[i];
			aPart = aPart.replace( "\\\"", "\"");
			aPart = aPart.replace( "\\/", "/");
			aPart = aPart.replace( "\\r", "\r");
			aPart = aPart.replace( "\\n", "\n");
			aPart = aPart.replace( "\\b", "\b");
			aPart = aPart.replace( "\\f", "\f");
			aPart = aPart.replace( "\\t", "\t");
			// Each split point stands for one escaped pair, so one backslash goes back between
			// parts.
			if (i > 0)
				aResult.append('\\');
			aResult.append(aPart);
		}
		return aResult.toString();
	}
	
	/**
	 * Ensure/create id in LDObject for insertion
	 * @param theLO LDObject to insert
	 * @return IRI of inserted object as JsonIRI
	 */
	public static JsonIRI ensureId(LDObject theLO){
		// Generated ids use a fixed tag namespace plus "DrasatorInd-" and a random UUID.
		if (!theLO.hasId())
			return  Utilities.generateIndividualId("tag:drasator:collections:ns:");
        else 
			return theLO.getId();
	}
	
	/**
	 * @return JsonIRI of inserted object
	 */
	public static JsonIRI ensureIdWithNamespace(LDObject theLO, String theNamespace){
		// The generated id is only returned, so the caller must attach it to the object.
		if(!theLO.hasId())
			return  Utilities.generateIndividualId(theNamespace);
		else 
			return theLO.getId();
	}
}
