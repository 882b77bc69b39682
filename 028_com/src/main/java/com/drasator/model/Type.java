/*
 * A datatype or class in a data model, with its supertypes and properties. isBuiltin decides which
 * types the text writer leaves out of its declarations.
 */
package com.drasator.model;

import com.drasator.stark.Datatype;
import com.drasator.stark.OWL;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDFS;

import java.util.Set;

public interface Type extends Term {

    String getName();

    boolean isDatatype();

    boolean isClass();

    Set<Type> getSupers();

    Set<Property> getProperties();

    /**
     * Datatypes are builtin when isBuiltinDatatype accepts their name; any other type is builtin
     * only when named owl:Thing or owl:Nothing.
     */
    default boolean isBuiltin() {
        return isDatatype() ? isBuiltinDatatype(getName()) :
               getName().equals(OWL.THING.toString()) || getName().equals(OWL.NOTHING.toString());
    }

    /**
     * Whether the name is an absolute IRI (a scheme and a body, e.g. <code>http://example.org/Person</code>) rather
     * than a local name.
     */
    static boolean isValidIRI(String name) {
        // A null or unparsable string returns false instead of throwing.
        try {
            return name != null && new java.net.URI(name).isAbsolute();
        }
        catch (java.net.URISyntaxException e) {
            return false;
        }
    }

    /**
     * True for rdfs:Literal or for any name that Datatype.of maps to something other than UDF.
     */
    static boolean isBuiltinDatatype(String name) {
        return name.equals(RDFS.LITERAL.toString()) || Datatype.of(Values.iri(name)) != Datatype.UDF;
    }
}
