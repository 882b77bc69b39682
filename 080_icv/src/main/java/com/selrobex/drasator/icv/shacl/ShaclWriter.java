/*
 * Turns Shape objects into RDF through a GraphBuilder, the reverse direction of ShaclReader.
 * writeShape writes a shape's type, targets, deactivation, path and settings, lets each constraint
 * and target write itself, then recurses into the shape's property shapes. All output builds up in
 * the one builder that getGraph returns.
 */
package com.selrobex.drasator.icv.shacl;

import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.BooleanLiteral;
import com.drasator.stark.util.GraphBuilder;
import com.drasator.stark.util.ResourceBuilder;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

public class ShaclWriter {

    private final GraphBuilder graph;

    public ShaclWriter() { this(new GraphBuilder()); }
    public ShaclWriter(GraphBuilder theGraph) { graph = theGraph; }

    public void writeShape(Shape shape) {
        ResourceBuilder shapeRes = graph.resource(shape.getResource());

        // NodeShapes are declared explicitly with an rdf:type,
        // PropertyShapes are declared implicitly.
        if (shape instanceof NodeShape) {
            shapeRes.addProperty(RDF.TYPE, shape.getType());
        }

        for (Targets.Target target : shape.getTargets()) {
            // A class target that points at the shape itself is written as rdf:type rdfs:Class
            // instead of a target statement, and ShaclReader reads that back as the same implicit
            // target.
            if (target instanceof Targets.ClassTarget && ((Targets.ClassTarget) target).getTargetClass().equals(shape.getResource())) {
                shapeRes.addProperty(RDF.TYPE, RDFS.CLASS);
            }
            else {
                target.toRDF(shapeRes);
            }
        }

        if (shape.isDeactivated()) {
            shapeRes.addProperty(SHACL.deactivated, BooleanLiteral.TRUE);
        }

        if (shape instanceof PropertyShape) {
            PropertyShape propertyShape = (PropertyShape) shape;
            // The path is written by PropertyPaths.writePath with graph::add as the sink for its
            // statements.
            PropertyPaths.writePath(graph::add, shapeRes.subject(), SHACL.path, propertyShape.getPath());
            addProperty(shapeRes, SHACL.name, propertyShape.getName());
            addProperty(shapeRes, SHACL.description, propertyShape.getDescription());
        }

        addProperty(shapeRes, SHACL.severity, shape.getSeverity());
        addProperty(shapeRes, SHACL.message, shape.getMessage());

        for(ConstraintComponents.ConstraintComponent component : shape.getConstraints()) {
            component.toRDF(shapeRes, this);
        }

        // Each property shape is linked with sh:property and then written in full by the recursive
        // call.
        for (PropertyShape propertyShape : shape.getPropertyShapes()) {
            shapeRes.addProperty(SHACL.property, propertyShape.getResource());

            writeShape(propertyShape);
        }
    }

    /**
     * Both overloads skip null, so optional fields that are unset produce no statement.
     */
    private void addProperty(ResourceBuilder resource, IRI property, String value) {
        if (value != null) {
            resource.addProperty(property, Values.literal(value));
        }
    }

    private void addProperty(ResourceBuilder resource, IRI property, Value value) {
        if (value != null) {
            resource.addProperty(property, value);
        }
    }

    public GraphBuilder getGraph() {
        return graph;
    }
}
