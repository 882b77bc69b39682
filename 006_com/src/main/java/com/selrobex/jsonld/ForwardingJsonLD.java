/*
 * Decorator that holds one JsonLD delegate and passes each Map, JsonLD and JSONAware call straight
 * to it, returning its results unchanged. The delegate is fixed at construction, either supplied
 * or a new JsonLDImpl, and all state lives in it, so changes made through this wrapper are visible
 * to anyone else holding the delegate, for example via getJsonLD. Subclasses can override single
 * methods while the rest keep forwarding.
 */
package com.selrobex.jsonld;

import com.selrobex.jsonld.types.IRI;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;

/**
 * A {@link JsonLD} which delegates all operations to an underlying {@link JsonLD} (which defaults to {@link JsonLDImpl}).
 */
public class ForwardingJsonLD implements JsonLD {

    /**
     * The Json object being forwarded to
     */
    private final JsonLD mJsonLD;

    /**
     * Create a {@link ForwardingJsonLD} object which forwards to the given {@link JsonLD} object.
     */
    public ForwardingJsonLD(JsonLD aJsonLD) {
        // No null check is made; a null delegate fails only at the first forwarded call.
        mJsonLD = aJsonLD;
    }

    /**
     * Create a default {@link ForwardingJsonLD} object which forwards to a {@link JsonLDImpl} object.
     */
    public ForwardingJsonLD() {
        // Each default wrapper gets its own JsonLDImpl, so two such wrappers share no state.
        mJsonLD = new JsonLDImpl();
    }

    @Override
    public String toJSONString() {
        return mJsonLD.toJSONString();
    }

    @Override
    public String toString() {
        // Goes through this object's toJSONString, so a subclass overriding toJSONString changes
        // toString as well.
        return toJSONString();
    }

    /**
     * Map methods
     */
    @Override
    public void clear() {
        mJsonLD.clear();
    }

    @Override
    public boolean containsKey(Object theKey) {
        return mJsonLD.containsKey(theKey);
    }

    @Override
    public boolean containsValue(Object theValue) {
        return mJsonLD.containsValue(theValue);
    }

    @Override
    public Set entrySet() {
        // The returned sets and collections come straight from the delegate; this wrapper adds no
        // copy or view of its own.
        return mJsonLD.entrySet();
    }

    @Override
    public Object get(Object theKey) {
        return mJsonLD.get(theKey);
    }

    @Override
    public boolean isEmpty() {
        return mJsonLD.isEmpty();
    }

    @Override
    public Set keySet() {
        return mJsonLD.keySet();
    }

    @Override
    public boolean containsProperty(String thePropName) {
        return mJsonLD.containsProperty(thePropName);
    }

    @Override
    public Object put(Object theKey, Object theValue) {
        // Writes go to the delegate, so they are seen through getJsonLD and through any other
        // wrapper of the same delegate.
        return mJsonLD.put(theKey, theValue);
    }

    @Override
    public void putAll(Map theMap) {
        mJsonLD.putAll(theMap);
    }

    @Override
    public Object remove(Object theKey) {
        return mJsonLD.remove(theKey);
    }

    @Override
    public int size() {
        return mJsonLD.size();
    }

    @Override
    public Collection values() {
        return mJsonLD.values();
    }

    /*
    * JsonLD methods.
    */
    @Override
    public void addContextEntry(String thePrefix, IRI theIRI) {
        // Context entries are stored on the delegate and read back from it by getContextMap.
        mJsonLD.addContextEntry(thePrefix, theIRI);
    }

    @Override
    public Map<String, IRI> getContextMap() {
        return mJsonLD.getContextMap();
    }

    @Override
    public void setContextMap(Map<String, IRI> theContextMap) {
        mJsonLD.setContextMap(theContextMap);
    }

    @Override
    public JsonLD setProperty(String theProp, Boolean theVal) {
        // Each setter returns whatever the delegate returns; if that is the delegate itself, later
        // chained calls skip this wrapper and any subclass overrides.
        return mJsonLD.setProperty(theProp, theVal);
    }

    @Override
    public Boolean getPropertyAsBoolean(String theProp) {
        return mJsonLD.getPropertyAsBoolean(theProp);
    }

    @Override
    public JsonLD setProperty(String theProp, Character theVal) {
        return mJsonLD.setProperty(theProp, theVal);
    }

    @Override
    public Character getPropertyAsCharacter(String theProp) {
        return mJsonLD.getPropertyAsCharacter(theProp);
    }

    @Override
    public JsonLD setProperty(String theProp, Number theVal) {
        return mJsonLD.setProperty(theProp, theVal);
    }

    @Override
    public Number getPropertyAsNumber(String theProp) {
        return mJsonLD.getPropertyAsNumber(theProp);
    }

    @Override
    public JsonLD setProperty(String theProp, String theVal) {
        return mJsonLD.setProperty(theProp, theVal);
    }

    @Override
    public String getPropertyAsString(String theProp) {
        return mJsonLD.getPropertyAsString(theProp);
    }

    @Override
    public JsonLD setProperty(String theProp, IRI theVal) {
        return mJsonLD.setProperty(theProp, theVal);
    }

    @Override
    public IRI getPropertyAsURI(String theProp) {
        return mJsonLD.getPropertyAsURI(theProp);
    }

    @Override
    public JsonLD setProperty(String theProp, JsonLD theVal) {
        return mJsonLD.setProperty(theProp, theVal);
    }

    @Override
    public JsonLD getPropertyAsJsonLD(String theProp) {
        return mJsonLD.getPropertyAsJsonLD(theProp);
    }

    @Override
    public JsonLD setProperty(String theProp, List<Object> theVal) {
        return mJsonLD.setProperty(theProp, theVal);
    }

    @Override
    public List<Object> getPropertyAsList(String theProp) {
        return mJsonLD.getPropertyAsList(theProp);
    }

    @Override
    public JsonLD setId(IRI theId) {
        return mJsonLD.setId(theId);
    }

    @Override
    public IRI getId() {
        return mJsonLD.getId();
    }

    @Override
    public JsonLD setType(List<IRI> theTypeId) {
        return mJsonLD.setType(theTypeId);
    }

    @Override
    public JsonLD addType(IRI theType) {
        return mJsonLD.addType(theType);
    }

    @Override
    public List<IRI> getType() {
        return mJsonLD.getType();
    }

    @Override
    public JsonLD append(String theProp, Object theVal) {
        return mJsonLD.append(theProp, theVal);
    }

    public JsonLD getJsonLD() {
        // Exposes the delegate; equals uses it to compare two wrappers by their contents.
        return mJsonLD;
    }

    /*
    * JSonAware
    */
    @Override
    public void writeJSONString(Writer theWriter) throws IOException {
        // Writes through the delegate directly rather than via toJSONString, so a subclass
        // override of toJSONString does not change what this writes.
        mJsonLD.writeJSONString(theWriter);
    }

    /*
    * Object auxiliary methods
    */
    @Override
    public int hashCode() {
        // Matches the delegate's hash, in line with equals comparing delegates.
        return mJsonLD.hashCode();
    }

    @Override
    public boolean equals(Object theOther) {
        // Two wrappers are equal when their delegates are; any other object is compared against
        // the delegate itself. Example: new ForwardingJsonLD(x).equals(x) returns x.equals(x),
        // true for a reflexive equals.
        if (theOther instanceof ForwardingJsonLD) {
            return mJsonLD.equals(((ForwardingJsonLD) theOther).getJsonLD());
        }
        return mJsonLD.equals(theOther);
    }

    @Override
    public JSONObject asJSON() {

        return mJsonLD.asJSON();
    }
}
