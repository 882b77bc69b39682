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

    /**
     * The syntax given on the command line, where "SMS" names SMS2 and "SMS1" the Drasator mappings syntax.
     * For "DEFAULT" (or none) the mappings file decides: a ".sms" or ".sms2" file is SMS2, any other (a
     * Turtle file) is in Drasator mappings syntax.
     */
    public static VirtualGraphMappingSyntax get(String theName, java.io.File theMappingsFile) throws IllegalArgumentException {
        if (theName == null || "DEFAULT".equalsIgnoreCase(theName)) {
            final String aFileName = theMappingsFile == null ? "" : theMappingsFile.getName().toLowerCase();
            return aFileName.endsWith(".sms") || aFileName.endsWith(".sms2") ? SMS2 : DRASATOR;
        }
        if ("SMS".equalsIgnoreCase(theName)) {
            return SMS2;
        }
        if ("SMS1".equalsIgnoreCase(theName)) {
            return DRASATOR;
        }
        return get(theName);
    }
}
