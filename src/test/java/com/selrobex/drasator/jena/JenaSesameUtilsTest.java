/*
 * Converting a Jena blank node must keep a label containing a hyphen unchanged as the converted
 * node's id.
 */
package com.selrobex.drasator.jena;

import org.apache.jena.graph.NodeFactory;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class JenaSesameUtilsTest {

	@Test
	public void aBlankNodeLabelWithAHyphenIsKept() {
		assertEquals("b-1", JenaSesameUtils.bnode(NodeFactory.createBlankNode("b-1")).id());
	}
}
