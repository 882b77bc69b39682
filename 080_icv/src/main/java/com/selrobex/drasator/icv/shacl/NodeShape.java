package com.selrobex.drasator.icv.shacl;

import com.drasator.stark.IRI;
import com.drasator.stark.Resource;

/**
 * Represents a SHACL Node Shape
 * <p>
 * <blockquote><a href="https://www.w3.org/TR/shacl/#node-shapes">https://www.w3.org/TR/shacl/#node-shapes</a></blockquote>
 */
public class NodeShape extends Shape {

    /**
     * Constructs a new {@link Shape shape} described by the provided {@link Resource}.
     *
     * @param theResource The {@link Resource resource} describing the shape
     */
    public NodeShape(Resource theResource) {
        super(theResource);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IRI getType() {
        // Reported as sh:NodeShape, which tells it apart from PropertyShape, a sibling subclass of
        // Shape.
        return SHACL.NodeShape;
    }
}
