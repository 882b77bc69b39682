/*
 * Holds an archetype's name, URI, schema and namespace set, checked non-null at construction and
 * returned unchanged by the getters. The shorter constructors derive the namespaces: by default
 * one namespace named after the archetype, or none when prefixing is off. Subclasses can build the
 * schema with createStatementSource, which loads classpath resources and joins them into one
 * source.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.model.Values;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Set;

import org.openrdf.model.Namespace;
import org.openrdf.model.URI;
import org.openrdf.rio.RDFFormat;

/**
 * A simple, naive implementation of a {@link com.selrobex.drasator.db.DatabaseArchetype}
 */
public class DatabaseArchetypeBase implements DatabaseArchetype {

	private final String mName;
	private final URI mURI;
	private final StatementSource mSchema;
	/**
	 * An immutable copy, so later changes to the caller's iterable do not show through.
	 */
	private final Set<Namespace> mNamespaces;
	
	public DatabaseArchetypeBase(final String theName, final URI theURI, final StatementSource theSchema) {
		this(theName, theURI, theSchema, true);
	}
	
	public DatabaseArchetypeBase(final String theName, final URI theURI, final StatementSource theSchema, final boolean theNameAsPrefix) {
		// With name "ex", the set holds one namespace with prefix "ex" and the URI's string form
		// as its name.
		this(theName, theURI, theSchema, 
			 theNameAsPrefix ? ImmutableSet.of(Values.namespace(theName, theURI.toString())) : ImmutableSet.<Namespace>of());
	}

	public DatabaseArchetypeBase(final String theName, final URI theURI, final StatementSource theSchema, final Iterable<Namespace> theNamespaces) {
		Preconditions.checkNotNull(theName, " The name cannot be null");
		Preconditions.checkNotNull(theURI, " The URI cannot be null");
		Preconditions.checkNotNull(theSchema, " The schema cannot be null");

		mName = theName;
		mURI = theURI;
		mSchema = theSchema;
		// Unlike the other arguments, theNamespaces is not null-checked; ImmutableSet.copyOf
		// rejects null elements.
		mNamespaces = ImmutableSet.copyOf(theNamespaces);
	}

	@Override
	public URI getURI() {
		return mURI;
	}

	@Override
	public String getShortName() {
		return mName;
	}

	@Override
	public StatementSource getSchema() {
		return mSchema;
	}

	@Override
	public Iterable<Namespace> getNamespaces() {
		return mNamespaces;
	}

	protected static StatementSource createStatementSource(final Class<?> theContextClass, final String... theResources) {
		final List<StatementSource> aList = Lists.newArrayList();
		for (final String aResource : theResources) {
			// Class.getResource resolves a relative name against the package of theContextClass.
			final URL aURL = theContextClass.getResource(aResource);
			try {
				// The RDF format is picked from the resource's file extension.
				aList.add(StreamStatementSources.reusable()
							.create(RDFFormat.forFileName(aURL.getFile()),
									Resources.newInputStreamSupplier(aURL), null));
			}
			catch (IOException e) {
				// An IOException here surfaces as an undeclared Error rather than a checked
				// exception.
				throw new AssertionError(e);
			}
		}
		return StatementSources.concat(aList);
	}	
}
