/*
 * Declares the common contract of graph vertices and edges: a resource id, a label, the owning
 * graph, persistence through save and remove, and properties keyed by IRI with literal values.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.Identity;
import com.selrobex.drasator.graph.MutablePropertyContainer;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;

public interface RDFElement<P extends RDFProperty> extends Identity<Resource>, MutablePropertyContainer<IRI, Literal, P> {
	
	RDFPropertyGraph<?, ?, ?, ?> getGraph();
	
	String getLabel();
	
	void save() throws DrasatorException;
	
	void remove() throws DrasatorException;
	
	RDFElement actualize(RDFPropertyGraph<?, ?, ?, ?> theActualizedOn); 
	
	P setProperty(IRI theKey, Literal theVal, boolean theRemovePrevious) throws DrasatorException;
}
