package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.impl.BaseRDFPropertyGraph;
import com.selrobex.drasator.graph.impl.RDFElement;
import com.selrobex.drasator.graph.impl.RDFProperty;

/**
 * Applies cached properties to the base graph and its elements
 */
public interface PropertySetter {
    /**
     * Sets the graph property
     * 
     * @param theGraph the graph
     * @param theProperty the property
     */
    void setProperty(BaseRDFPropertyGraph theGraph, CachedRDFProperty<RDFProperty> theProperty) throws DrasatorException;

    /**
     * Sets the element property.
     *
     * @param theElement the element
     * @param theProperty the property
     * @param <P>         the property type
     */
    <P extends RDFProperty> void setProperty(RDFElement<P> theElement, CachedRDFProperty<? extends P> theProperty) throws DrasatorException;

}
