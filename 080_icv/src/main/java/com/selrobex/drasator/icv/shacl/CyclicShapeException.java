package com.selrobex.drasator.icv.shacl;

/**
 * Thrown when validating a shape reaches the same shape again for the same focus node, i.e. the shapes refer
 * to each other in a cycle.
 */
public class CyclicShapeException extends RuntimeException {

	private final Shape mShape;

	public CyclicShapeException(final Shape theShape) {
		super("Cyclic shape detected: " + theShape.getResource());
		mShape = theShape;
	}

	/**
	 * @return the shape that closed the cycle
	 */
	public Shape getShape() {
		return mShape;
	}
}
