/*
 * Streams a GraphML document with StAX and turns it into RDF statements through an
 * RDFTripleCreator. Key definitions are collected as they appear, each open node or edge gathers
 * its data values into an insertion-ordered map, and on its end tag that map is emitted as a
 * vertex or edge with one property statement per entry. Label values, picked by key id from the
 * options, are taken out of the map and never become properties. The handler's end is called only
 * when the whole document was read without an exception.
 */
package org.apache.tinkerpop.gremlin.structure.io.graphml;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.graph.util.PropertyGraphSchema;
import com.selrobex.drasator.gremlin.io.parsers.RDFTripleCreator;
import com.google.common.collect.ImmutableList;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Parser for GraphML: each node becomes a vertex, each edge an edge, and their data values properties, written as
 * RDF with the property graph schema. The data keys holding labels are set by {@link GraphMLOptions}.
 */
public class GraphMLRDFParser implements RDFParser {

	/**
	 * Registered once, when the class loads, with its format IRI, media type and graphml
	 * extension; format() returns this same instance.
	 */
	public static final RDFFormat GRAPHML_FORMAT = RDFFormats.register("GraphML",
	                                                                   Values.iri("http://www.w3.org/ns/formats/GraphML_RDF"),
	                                                                   ImmutableList.of("application/graphml+xml"),
	                                                                   ImmutableList.of("graphml"));

	private static final String DEFAULT_VERTEX_LABEL = "vertex";

	private static final String DEFAULT_EDGE_LABEL = "edge";

	/**
	 * Built once per parser with the property graph ontology and the given context, and shared by
	 * every parse call on this instance.
	 */
	private final RDFTripleCreator mTripleCreator;

	public GraphMLRDFParser() {
		this(Contexts.DEFAULT);
	}

	public GraphMLRDFParser(final IRI theContext) {
		mTripleCreator = new RDFTripleCreator(PropertyGraphSchema.ontology(), theContext);
	}

	@Nonnull
	@Override
	public RDFFormat format() {
		return GRAPHML_FORMAT;
	}

	@Override
	public void parse(@Nonnull final InputStream theInputStream, @Nonnull final RDFHandler theRDFHandler, @Nonnull final Options theOptions) throws IOException {
		final String aVertexLabelKey = theOptions.get(GraphMLOptions.VERTEX_LABEL_ATTR_PROPERTY.asOption());
		final String aEdgeLabelKey = theOptions.get(GraphMLOptions.EDGE_LABEL_ATTR_RENAME.asOption());

		// key id -> (attr.name, attr.type)
		final Map<String, String[]> aKeys = new HashMap<>();

		theRDFHandler.start();
		try {
			final XMLInputFactory aFactory = XMLInputFactory.newInstance();
			// With DTDs and external entities turned off, the reader takes no content from outside
			// the input stream.
			aFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			aFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			final XMLStreamReader aReader = aFactory.createXMLStreamReader(theInputStream);
			try {
				// Only one node or edge is open at a time; a null aData means none is open, so
				// data elements outside a node or edge are skipped.
				String aElementId = null;
				String aSource = null;
				String aTarget = null;
				Map<String, Object> aData = null;

				while (aReader.hasNext()) {
					final int aEvent = aReader.next();
					if (aEvent == XMLStreamConstants.START_ELEMENT) {
						final String aName = aReader.getLocalName();
						if (GraphMLTokens.KEY.equals(aName)) {
							// Keys are stored in document order, so a data element that comes
							// before its key's definition is kept under its raw key id as a
							// string.
							aKeys.put(aReader.getAttributeValue(null, GraphMLTokens.ID),
							          new String[] { aReader.getAttributeValue(null, GraphMLTokens.ATTR_NAME),
							                         aReader.getAttributeValue(null, GraphMLTokens.ATTR_TYPE) });
						}
						else if (GraphMLTokens.NODE.equals(aName)) {
							aElementId = aReader.getAttributeValue(null, GraphMLTokens.ID);
							aData = new LinkedHashMap<>();
						}
						else if (GraphMLTokens.EDGE.equals(aName)) {
							aSource = aReader.getAttributeValue(null, GraphMLTokens.SOURCE);
							aTarget = aReader.getAttributeValue(null, GraphMLTokens.TARGET);
							aData = new LinkedHashMap<>();
						}
						else if (GraphMLTokens.DATA.equals(aName) && aData != null) {
							final String aKey = aReader.getAttributeValue(null, GraphMLTokens.KEY);
							final String[] aKeyDef = aKeys.get(aKey);
							// getElementText reads through the data element's end tag, so the loop
							// never sees that END_ELEMENT event.
							final String aText = aReader.getElementText();
							// Label keys keep their raw key id so the lookup on close finds them;
							// keys with no definition or no attr.name fall back the same way.
							// Example: key d0 with attr.name age and attr.type int and text " 42 "
							// stores age -> 42.
							if (aKey.equals(aVertexLabelKey) || aKey.equals(aEdgeLabelKey)
							    || aKeyDef == null || aKeyDef[0] == null) {
								aData.put(aKey, aText);
							}
							else {
								aData.put(aKeyDef[0], typed(aText, aKeyDef[1]));
							}
						}
					}
					else if (aEvent == XMLStreamConstants.END_ELEMENT) {
						final String aName = aReader.getLocalName();
						if (GraphMLTokens.NODE.equals(aName) && aData != null) {
							// Removing the label keeps it out of the properties; a node without
							// one is labelled vertex.
							final Object aLabel = aData.containsKey(aVertexLabelKey) ? aData.remove(aVertexLabelKey) : DEFAULT_VERTEX_LABEL;
							final IRI aVertex = mTripleCreator.createVertexStatements(aElementId, aLabel, theRDFHandler);
							for (Map.Entry<String, Object> aEntry : aData.entrySet()) {
								mTripleCreator.createPropertyStatement(aVertex, aEntry.getKey(), aEntry.getValue(), theRDFHandler);
							}
							aData = null;
						}
						else if (GraphMLTokens.EDGE.equals(aName) && aData != null) {
							final Object aLabel = aData.containsKey(aEdgeLabelKey) ? aData.remove(aEdgeLabelKey) : DEFAULT_EDGE_LABEL;
							// The edge's own id attribute is never read; the edge is built from
							// its source and target ids, with its label as text, defaulting to
							// edge.
							final Resource aEdge = mTripleCreator.createOutEdgeStatement(mTripleCreator.createElementIRI(aSource),
							                                                             aLabel.toString(),
							                                                             mTripleCreator.createElementIRI(aTarget),
							                                                             theRDFHandler);
							for (Map.Entry<String, Object> aEntry : aData.entrySet()) {
								mTripleCreator.createPropertyStatement(aEdge, aEntry.getKey(), aEntry.getValue(), theRDFHandler);
							}
							aData = null;
						}
					}
				}
			}
			finally {
				aReader.close();
			}
		}
		catch (XMLStreamException e) {
			// Malformed XML surfaces as an IOException that keeps the stream error as its cause.
			throw new IOException("Invalid GraphML: " + e.getMessage(), e);
		}
		theRDFHandler.end();
	}

	/**
	 * The value of a data element as the type its key declares (string where none is declared)
	 */
	private static Object typed(final String theText, final String theType) {
		if (theType == null) {
			return theText;
		}
		// Numbers are parsed after trimming whitespace; for boolean, any text other than true,
		// ignoring case, gives false, and an unknown type name leaves the text as a string.
		switch (theType) {
			case GraphMLTokens.INT:     return Integer.valueOf(theText.trim());
			case GraphMLTokens.LONG:    return Long.valueOf(theText.trim());
			case GraphMLTokens.FLOAT:   return Float.valueOf(theText.trim());
			case GraphMLTokens.DOUBLE:  return Double.valueOf(theText.trim());
			case GraphMLTokens.BOOLEAN: return Boolean.valueOf(theText.trim());
			default:                    return theText;
		}
	}
}
