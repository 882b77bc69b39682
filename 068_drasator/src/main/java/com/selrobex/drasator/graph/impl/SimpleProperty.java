package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.graph.Property;

import java.util.Objects;

/**
 * An immutable key and value pair whose equality and hash depend only on the two fields. Nulls are
 * accepted by equals and hashCode through Objects.
 */
public class SimpleProperty<K,V> implements Property<K, V> {

    protected final K mKey;
    protected final V mValue;

    public SimpleProperty(K theKey, V theValue) {
        mKey = theKey;
        mValue = theValue;
    }
    @Override
    public K key() {
        return mKey;
    }

    @Override
    public V value() {
        return mValue;
    }


    @Override
    public String toString() {
        return String.format("[%s=%s]", key().toString(), value());
    }

    @Override
    public boolean equals(Object theOtherObj) {
        if (theOtherObj == this) {
            return Boolean.TRUE;
        }
        else if (theOtherObj instanceof SimpleProperty) {
            SimpleProperty<K,V> aOtherProp = (SimpleProperty<K,V>) theOtherObj;
            return Objects.equals(mKey, aOtherProp.mKey) && Objects.equals(mValue, aOtherProp.mValue);
        }
        else {
            return Boolean.FALSE;
        }
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, so equal properties hash alike.
        return Objects.hash(mKey, mValue);
    }

    public static <K, V> SimpleProperty<K,V> newInstance(K theKey, V theValue) {
        return new SimpleProperty<>(theKey, theValue);
    }
}
