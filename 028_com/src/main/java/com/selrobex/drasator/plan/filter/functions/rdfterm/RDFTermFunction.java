package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.functions.Function;

/**
 * A function which may be called on a single rdf term argument
 */
public interface RDFTermFunction extends Function {}
