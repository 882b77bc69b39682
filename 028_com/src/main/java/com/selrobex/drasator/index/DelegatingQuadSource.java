package com.selrobex.drasator.index;

/**
 * <p>
 * A {@link QuadSource} that wraps an internal {@link QuadSource}.
 * </p>
 * 
 * @param <T>
 *            the type of wrapped {@link QuadSource}.
 */
public interface DelegatingQuadSource<T extends QuadSource> extends QuadSource {
    /***
     * 
     * @return the wrapped {@link QuadSource}
     */
    T getQuadSource();


	/**
	 * Reusable exactly when the wrapped source is, unless an implementation overrides this.
	 */
	@Override
	default boolean isReusable() {
		return getQuadSource().isReusable();
	}
}
