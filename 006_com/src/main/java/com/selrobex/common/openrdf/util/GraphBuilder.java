package com.selrobex.common.openrdf.util;

import org.openrdf.model.Graph;
import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.LinkedHashModel;
import org.openrdf.model.impl.SimpleValueFactory;

/**
 * Builds a graph resource by resource: each {@link ResourceBuilder} it hands out adds its statements
 * to this builder's graph.
 */
public class GraphBuilder {

	private final Model mGraph = new LinkedHashModel();

	private final ValueFactory mValueFactory;

	public GraphBuilder() {
		this(SimpleValueFactory.getInstance());
	}

	public GraphBuilder(final ValueFactory theValueFactory) {
		mValueFactory = theValueFactory;
	}

	/**
	 * A builder for the resource.
	 */
	public ResourceBuilder resource(final Resource theResource) {
		return new ResourceBuilder(mGraph, mValueFactory, theResource);
	}

	public ResourceBuilder iri(final URI theIRI) {
		return resource(theIRI);
	}

	public ResourceBuilder iri(final String theIRI) {
		return resource(mValueFactory.createIRI(theIRI));
	}

	/**
	 * A builder for a new blank node.
	 */
	public ResourceBuilder bnode() {
		return resource(mValueFactory.createBNode());
	}

	/**
	 * A builder for a new blank node without type.
	 */
	public ResourceBuilder instance() {
		return bnode();
	}

	/**
	 * A builder for a new blank node of the type.
	 */
	public ResourceBuilder instance(final URI theType) {
		return instance(theType, null);
	}

	/**
	 * A builder for the resource (a new blank node if null), typed with the type if not null.
	 */
	public ResourceBuilder instance(final URI theType, final Resource theResource) {
		final ResourceBuilder aBuilder = theResource == null ? bnode() : resource(theResource);
		if (theType != null) {
			aBuilder.addType(theType);
		}
		return aBuilder;
	}

	/**
	 * The statements built so far.
	 */
	public Graph graph() {
		return mGraph;
	}

	/**
	 * The statements built so far.
	 */
	public Model model() {
		return mGraph;
	}
}
