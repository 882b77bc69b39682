/*
 * Declares the two database configuration properties that tell the GraphML parser which data keys
 * carry vertex and edge labels. Both are string properties that can be read, written and set at
 * database creation, grouped under the GraphML category, with defaults taken from GraphMLTokens.
 */
package org.apache.tinkerpop.gremlin.structure.io.graphml;

import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;

/**
 * Database options read by {@link GraphMLRDFParser}: which GraphML data keys hold the vertex and edge labels.
 */
public class GraphMLOptions implements MetaPropertyProvider {

	/**
	 * Configuration key name; callers reach the value through the public property built from it
	 * below, not through this string.
	 */
	private static final String PROPERTY_VERTEX_LABEL_ATTR = "graphml.vertex.label.attr";

	private static final String PROPERTY_EDGE_LABEL_ATTR = "graphml.edge.label.attr";

	/**
	 * The parser compares each data element's key id with this value, so it must name a key id
	 * rather than an attr.name; it defaults to GraphMLTokens.LABEL_V.
	 */
	public static final ConfigProperty<String> VERTEX_LABEL_ATTR_PROPERTY = MetaProperty.config(PROPERTY_VERTEX_LABEL_ATTR, GraphMLTokens.LABEL_V)
	                                                                                    .database()
	                                                                                    .readable()
	                                                                                    .writable()
	                                                                                    .creatable()
	                                                                                    .category("GraphML")
	                                                                                    .label("Vertex label attribute")
	                                                                                    .description("The GraphML data key whose value is a node's vertex label")
	                                                                                    .build();

	/**
	 * Built with the same settings as the vertex property and defaulting to GraphMLTokens.LABEL_E;
	 * the parser keeps data under this key id as raw text and takes it as the label when an edge
	 * closes.
	 */
	public static final ConfigProperty<String> EDGE_LABEL_ATTR_RENAME = MetaProperty.config(PROPERTY_EDGE_LABEL_ATTR, GraphMLTokens.LABEL_E)
	                                                                                .database()
	                                                                                .readable()
	                                                                                .writable()
	                                                                                .creatable()
	                                                                                .category("GraphML")
	                                                                                .label("Edge label attribute")
	                                                                                .description("The GraphML data key whose value is an edge's label")
	                                                                                .build();
}
