/*
 * Writes a SHACL shape and its nested property shapes as RDF statements into one GraphBuilder,
 * which callers read back through getGraph.
 */
package com.selrobex.drasator.icv.shacl;

import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.BooleanLiteral;
import com.drasator.stark.util.GraphBuilder;
import com.drasator.stark.util.ResourceBuilder;

/**
 * A class for writing Shapes to RDF.
 *
 */
public class ShaclWriter {

	/**
	 * Collects the statements from every writeShape call, including the recursive calls for nested
	 * property shapes.
	 */
	private final GraphBuilder graph;

	public ShaclWriter() {
		this(new GraphBuilder());
	}
	
	public ShaclWriter(GraphBuilder theGraph) {
		graph = theGraph;
	}
	
	public void writeShape(Shape shape) {
		ResourceBuilder shapeRes = graph.instance(shape.getResource(), shape.getType());
		// Deactivation is written only when true, so an active shape gets no sh:deactivated
		// triple.
		if (shape.isDeactivated()) {
			shapeRes.addProperty(SHACL.deactivated, BooleanLiteral.TRUE);
		}
		if (shape instanceof PropertyShape) {
			PropertyShape propertyShape = (PropertyShape) shape;
			// Only property shapes get a path, name and description; the path is written through
			// graph::add rather than through shapeRes.
			PropertyPaths.writePath(graph::add, shapeRes.subject(), SHACL.path, propertyShape.getPath());
			addProperty(shapeRes, SHACL.name, propertyShape.getName());
			addProperty(shapeRes, SHACL.description, propertyShape.getDescription());
		}
		addProperty(shapeRes, SHACL.severity, shape.getSeverity());
		addProperty(shapeRes, SHACL.message, shape.getMessage());
		shape.getTargets().forEach((target) -> target.toRDF(shapeRes));
		for (ConstraintComponents.ConstraintComponent component : shape.getConstraints()) {
			component.toRDF(shapeRes, this);
		}
		// Each nested property shape is linked from its parent with sh:property, then written
		// recursively into the same graph.
		for (PropertyShape propertyShape : shape.getPropertyShapes()) {
			shapeRes.addProperty(SHACL.property, propertyShape.getResource());
			writeShape(propertyShape);
		}
	}

	/**
	 * A null value is skipped, so unset optional fields add no triple.
	 */
	private void addProperty(ResourceBuilder resource, IRI property, String value) {
		if (value != null) resource.addProperty(property, Values.literal(value));
	}
	
	private void addProperty(ResourceBuilder resource, IRI property, Value value) {
		if (value != null) resource.addProperty(property, value);
	}

	public GraphBuilder getGraph() {
		return graph;
	}

}
