package com.selrobex.drasator.index;

/**
 * A MutableQuad is the mutable version of {@link Quad}.
 *
 */
public interface MutableQuad extends Quad, MutableSupportsContext {
	/**
	 * Set the X component of the quad to {@code theX}.
	 *
	 * @param theX
	 */
	void setX(long theX);

	/**
	 * Set the Y component of the quad to {@code theY}.
	 *
	 * @param theY
	 */
	void setY(long theY);

	/**
	 * Set the Z component of the quad to {@code theZ}.
	 *
	 * @param theZ
	 */
	void setZ(long theZ);

	/**
	 * Set all components of the quad, including its context, at once.
	 */
	void set(long theX, long theY, long theZ, long theContext);

}
