package com.selrobex.drasator.virtual.api;

public enum VirtualGraphMappingSyntax {

    DRASATOR,

    R2RML,
    
    SMS2;
    
    /**
     * Matching ignores case, so "r2rml" gives R2RML. A null name throws NullPointerException.
     */
    public static VirtualGraphMappingSyntax get(String theName) throws IllegalArgumentException {
        try {
            return valueOf(theName.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Not a valid mapping syntax: " + theName);    
        }
    }
}
