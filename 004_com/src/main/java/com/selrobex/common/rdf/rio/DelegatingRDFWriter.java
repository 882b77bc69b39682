package com.selrobex.common.rdf.rio;

import java.util.Collection;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.RioSetting;
import org.openrdf.rio.WriterConfig;

/**
 * <p>A Rio {@link RDFWriter} that delegates everything to another writer.</p>
 *
 * @see DelegatingRDFHandler
 */
public class DelegatingRDFWriter extends DelegatingRDFHandler implements RDFWriter {

	/**
	 * Creates a new {@link DelegatingRDFWriter} that delegates all methods to {@code writer}.
	 *
	 * @param writer The underlying writer to delegate to. May not be null.
	 */
	public DelegatingRDFWriter(RDFWriter writer) {
		super(writer);
	}

	/**
	 * This method allows subclasses to override the default delegate's type. This is fairly safe
	 * to do when the subclass calls the {@link #DelegatingRDFWriter(RDFWriter) constructor} with a delegate of
	 * the same type or one of its subtypes.
	 *
	 * @return A delegate writer as the exact type it was constructed with.
	 */
	@Override
	protected RDFWriter delegate() {
		// The cast holds because the only constructor accepts an RDFWriter. A subclass narrowing
		// this type must pass a delegate of that type.
		return (RDFWriter) super.delegate();
	}

	@Override
	public RDFFormat getRDFFormat() {
		return delegate().getRDFFormat();
	}

	@Override
	public Collection<RioSetting<?>> getSupportedSettings() {
		return delegate().getSupportedSettings();
	}

	@Override
	public WriterConfig getWriterConfig() {
		return delegate().getWriterConfig();
	}

	@Override
	public <T> RDFWriter set(RioSetting<T> setting, T value) {
		delegate().set(setting, value);
		// Returns this wrapper, not the delegate's result, so chained calls keep going through the
		// wrapper.
		return this;
	}

	@Override
	public RDFWriter setWriterConfig(WriterConfig config) {
		delegate().setWriterConfig(config);
		// Returns this for the same reason as set, keeping chained calls on the wrapper.
		return this;
	}
}
