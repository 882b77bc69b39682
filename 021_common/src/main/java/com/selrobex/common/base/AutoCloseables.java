package com.selrobex.common.base;

/**
 * Helpers for {@link AutoCloseable}s.
 */
public final class AutoCloseables {

	private AutoCloseables() {
		throw new AssertionError();
	}

	/**
	 * Close the resources (null ones are skipped), attempting each; failures are thrown as by
	 * {@link AutoCloser#close(AutoCloseable...)}
	 */
	public static void close(final AutoCloseable... theResources) {
		AutoCloser.close(theResources);
	}

	/**
	 * Close the resources in their order (null ones are skipped), attempting each
	 */
	public static void close(final Iterable<? extends AutoCloseable> theResources) {
		AutoCloser.close(theResources);
	}
}
