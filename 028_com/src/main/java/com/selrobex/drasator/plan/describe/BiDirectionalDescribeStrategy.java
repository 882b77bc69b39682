package com.selrobex.drasator.plan.describe;

/**
 * <p>Describes everything about a resource, both what is pointed directly at it and from it to other resources.</p>
 *
 */
public class BiDirectionalDescribeStrategy extends SingleQueryDescribeStrategy {

	/**
	 * The union matches ?x as subject and as object; each bind maps ?x back into the ?s or ?o slot
	 * of the construct template, so both directions come out as ordinary quads.
	 */
	private final static String QUERY = "construct { graph ?g { ?s ?p ?o } }\n" +
	                                    "where {" +
	                                    "    { graph ?g { ?x ?p ?o }\n" +
	                                    "     bind(?x as ?s)" +
	                                    "    }" +
	                                    "    union" +
	                                    "    { graph ?g { ?s ?p ?x }" +
	                                    "      bind(?x as ?o)" +
	                                    "    }" +
	                                    " }";

	public BiDirectionalDescribeStrategy() {
		// "x" is the variable the described resource is bound to.
		super(QUERY, "x");
	}

	@Override
	public String getName() {
		return "BiDirectional";
	}
}
