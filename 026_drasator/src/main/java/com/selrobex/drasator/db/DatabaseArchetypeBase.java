/*
 * Holds an archetype's short name, IRI, schema statements and namespaces, with each constructor
 * chaining down to the four-argument one that null-checks and stores them. The static
 * readStatements helper parses classpath RDF resources into one list that subclasses can pass in
 * as a schema.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.openrdf.model.IRI;
import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;

/**
 * Base class for database archetypes providing the characteristic URI, name, and RDF Schema.
 *
 */
public class DatabaseArchetypeBase implements DatabaseArchetype {

    private final String mName;
    private final IRI mURI;
    private final Iterable<Statement> mSchema;
    private final Set<Namespace> mNamespaces;

    /**
     * Create the archetype
     * 
     * @param theName the name
     * @param theURI the URI
     * @param theSchema the RDF Schema
     */
    public DatabaseArchetypeBase(String theName, IRI theURI, Iterable<Statement> theSchema) {
        // By default the name is registered as a namespace prefix.
        this(theName, theURI, theSchema, true);
    }
    
    public DatabaseArchetypeBase(String theName, IRI theURI, Iterable<Statement> theSchema, boolean theNameAsPrefix) {
        // When the flag is true, one namespace is built with the name as its prefix and the URI
        // string as its namespace; when it is false, the set is empty.
        this(theName, theURI, theSchema, theNameAsPrefix ? ImmutableSet.of(Values.namespace(theName, theURI.toString())) : ImmutableSet.of());
    }

    public DatabaseArchetypeBase(String theName, IRI theURI, Iterable<Statement> theSchema, Iterable<Namespace> theNamespaces) {
        Preconditions.checkNotNull(theName, " The name cannot be null");
        Preconditions.checkNotNull(theURI, " The URI cannot be null");
        Preconditions.checkNotNull(theSchema, " The schema cannot be null");

        mName = theName;
        mURI = theURI;
        mSchema = theSchema;
        // The namespaces are copied into an immutable set, so duplicates collapse and later
        // changes to the argument are not seen; the schema is kept by reference.
        mNamespaces = ImmutableSet.copyOf(theNamespaces);
    }

    @Override
    public IRI getURI() {
        return mURI;
    }

    @Override
    public String getShortName() {
        return mName;
    }

    @Override
    public Iterable<Statement> getSchema() {
        return mSchema;
    }

    @Override
    public Iterable<Namespace> getNamespaces() {
        return mNamespaces;
    }

    protected static Iterable<Statement> readStatements(Class<?> theContextClass, String... theResources) {
        List<Statement> aList = Lists.newArrayList();

        for(String aResource : theResources) {
            // The format is picked from the file name; an unknown extension makes get() throw
            // NoSuchElementException outside the try.
            @SuppressWarnings("OptionalGetWithoutIsPresent")
            RDFFormat aFormat = Rio.getParserFormatForFileName(aResource).get();

            try (InputStream aStream = theContextClass.getResourceAsStream(aResource)) {
                RDFStreams.forStream(aStream)
                          .format(aFormat)
                          .parseInto(aList);
            }
            catch(Exception e) {
                // Any read or parse failure is rethrown as an unchecked AssertionError.
                throw new AssertionError(e);
            }
        }

        // Statements from all resources end up in one list in argument order; passing no resources
        // gives an empty list.
        return aList;
    }
}
