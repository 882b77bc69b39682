package com.selrobex.common.openrdf.vocabulary;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.openrdf.model.IRI;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.SimpleValueFactory;

/**
 * Base of the vocabulary classes: a namespace and the terms made in it. Subclasses declare one field
 * per term, set with {@link #term(String)}, and usually share one instance through a static
 * {@code ontology()} or {@code INSTANCE}.
 */
public abstract class Vocabulary {

	/**
	 * The value factory for the terms vocabularies make outside their namespace
	 */
	protected static final ValueFactory FACTORY = SimpleValueFactory.getInstance();

	private final String mNamespace;

	private final IRI mURI;

	private final ValueFactory mValueFactory;

	private final Set<IRI> mTerms = new LinkedHashSet<>();

	protected Vocabulary(final String theNamespace) {
		this(theNamespace, SimpleValueFactory.getInstance());
	}

	protected Vocabulary(final String theNamespace, final ValueFactory theValueFactory) {
		mNamespace = theNamespace;
		mValueFactory = theValueFactory;
		mURI = theValueFactory.createIRI(theNamespace);
	}

	/**
	 * The IRI of the namespace itself.
	 */
	public IRI uri() {
		return mURI;
	}

	public String namespace() {
		return mNamespace;
	}

	/**
	 * The terms made so far with {@link #term(String)}, in the order they were made.
	 */
	public Set<IRI> terms() {
		return Collections.unmodifiableSet(mTerms);
	}

	/**
	 * The IRI of the local name in this vocabulary's namespace. Names are joined to the namespace as
	 * they are: the namespace ends with its separator.
	 */
	public IRI term(final String theLocalName) {
		final IRI aTerm = mValueFactory.createIRI(mNamespace + theLocalName);
		mTerms.add(aTerm);
		return aTerm;
	}

	@Override
	public String toString() {
		return mNamespace;
	}
}
