package com.selrobex.drasator;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.model.Values;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.openrdf.model.Namespace;
import org.openrdf.model.URI;
import org.openrdf.rio.RDFFormat;

/**
 * Base class for database archetypes providing a default implementation.
 */
public class DatabaseArchetypeBase implements DatabaseArchetype {

    private final String mName;

    private final URI mURI;

    private final StatementSource mSchema;

    private final List<Namespace> mNamespaces;

    /**
     * Constructor; the name is used as a prefix.
     * @param theName    the prefix to use
     * @param theURI     the ontology URI
     * @param theSchema  the ontology data
     */
    public DatabaseArchetypeBase(final String theName, final URI theURI, final StatementSource theSchema) {
        this(theName, theURI, theSchema, true);
    }

    /**
     * Constructor.
     * @param theName    the prefix to use
     * @param theURI     the ontology URI
     * @param theSchema  the ontology data
     * @param theNameAsPrefix  use the name as a prefix
     */
    public DatabaseArchetypeBase(final String theName, final URI theURI, final StatementSource theSchema, final boolean theNameAsPrefix) {
        // With the prefix flag set, one namespace binds the name to the ontology URI's string
        // form. For example, "ex" becomes a prefix for that URI. Without the flag the list is
        // empty.
        this(theName, theURI, theSchema, theNameAsPrefix ? ImmutableList.of(Values.namespace(theName, theURI.toString())) : ImmutableList.<Namespace>of());
    }

    /**
     * Constructor.
     * @param theName    the ontology name
     * @param theURI     the ontology URI
     * @param theSchema  the ontology data
     * @param theNamespaces  the name spaces for the ontology
     */
    public DatabaseArchetypeBase(final String theName, final URI theURI, final StatementSource theSchema, final Iterable<Namespace> theNamespaces) {
        // The name, URI and schema are all checked before any field is set. A null namespace
        // iterable or a null element is rejected by ImmutableList.copyOf instead.
        Preconditions.checkNotNull(theName, " The name cannot be null");
        Preconditions.checkNotNull(theURI, " The URI cannot be null");
        Preconditions.checkNotNull(theSchema, " The schema cannot be null");

        mName = theName;
        mURI = theURI;
        mSchema = theSchema;
        // The namespaces are copied into an immutable list, so later changes to the caller's
        // iterable do not show through getNamespaces.
        mNamespaces = ImmutableList.copyOf(theNamespaces);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URI getURI() {
        return mURI;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getShortName() {
        return mName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StatementSource getSchema() {
        return mSchema;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterable<Namespace> getNamespaces() {
        return mNamespaces;
    }

    /**
     * Create statement source from files relative to a given context class.
     * @param theContextClass   context to use
     * @param theResources      the resource paths
     * @return the statement source
     */
    protected static StatementSource createStatementSource(final Class<?> theContextClass, final String... theResources) {
        final List<StatementSource> aList = Lists.newArrayList();
        for (final String aResource : theResources) {
            // getResource returns null for a path it cannot find, so the next line then fails with
            // a NullPointerException.
            final URL aURL = theContextClass.getResource(aResource);
            try {
                // The RDF format is chosen from the file name's extension. Each source is created
                // reusable, so the schema can be read more than once.
                aList.add(StreamStatementSources.reusable().create(com.drasator.stark.io.RDFFormats.forFile(aURL.getFile()).orElseThrow(() -> new IOException("No RDF format for " + aURL)),
                            Resources.asByteSource(aURL), null));
            } catch (IOException e) {
                // The IOException is rethrown unchecked, so callers, including static
                // initialisers, need not handle it.
                throw new AssertionError(e);
            }
        }
        // Sources are concatenated in argument order. With no resource paths, the result is an
        // empty concatenation.
        return StatementSources.concat(aList);
    }
}
