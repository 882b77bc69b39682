/*
 * Builds a database archetype that carries integrity constraints along with the schema and
 * namespaces that DatabaseArchetypeBase handles. The constraints are parsed once, at construction,
 * from a statement source. The shorter constructors chain into the one that takes a namespace
 * list. That constructor passes schema and namespaces to the superclass and then parses the
 * constraints, so a constraint source that can't be read fails construction.
 */
package com.selrobex.drasator.icv;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.DatabaseArchetypeBase;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;

import org.openrdf.model.Namespace;
import org.openrdf.model.URI;

public class ConstrainedDatabaseArchetypeBase extends DatabaseArchetypeBase implements ConstrainedDatabaseArchetype {
	private final Iterable<Constraint> mConstraints;
	public ConstrainedDatabaseArchetypeBase(String theName, URI theURI,
	                                        StatementSource theSchema,
	                                        StatementSource theConstraints) {
		// Defaults to registering the archetype's name as a namespace prefix.
		this(theName, theURI, theSchema, theConstraints, true);
	}

	public ConstrainedDatabaseArchetypeBase(String theName, URI theURI,
	                                        StatementSource theSchema,
	                                        StatementSource theConstraints,
	                                        boolean theNameAsPrefix) {
		// With the flag set, a single namespace maps the name as prefix to the URI's string form,
		// so name foo becomes prefix foo for that URI; otherwise no namespaces are passed.
		this(theName, theURI, theSchema, theConstraints,
		     theNameAsPrefix ? ImmutableList.of(Values.namespace(theName, theURI.toString())) : ImmutableList.<Namespace> of());
	}

	public ConstrainedDatabaseArchetypeBase(String theName, URI theURI,
	                                        StatementSource theSchema,
	                                        StatementSource theConstraints,
	                                        Iterable<Namespace> theNamespaces) {
		super(theName, theURI, theSchema, theNamespaces);
		mConstraints = readConstraints(theConstraints);
	}

	protected static Iterable<Constraint> readConstraints(StatementSource theConstraints) {
		try {
			// The whole source is loaded into a graph before ICV extracts constraints from it; any
			// failure is printed and rethrown unchecked.
			return ICV.constraintsFromGraph(StatementSources.toGraph(theConstraints));
		}
		catch (Exception e) {
			e.printStackTrace();
			throw Throwables.propagate(e);
		}
	}

	@Override
	public Iterable<Constraint> getConstraints() {
		return mConstraints;
	}
}
