package com.selrobex.drasator.security;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.metadata.ByteIO;
import com.selrobex.drasator.metadata.GraphIO;
import com.selrobex.drasator.metadata.TextIO;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.io.IOException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;


/**
 * <p>
 * Sensitive property belongs to a group (schema).
 * </p>
 */
public final class SensitiveProperty {

	/**
	 * Default group name
	 */
	public static final String DEFAULT_GROUP = "";

	private final String group;
	private final IRI iri;

	public SensitiveProperty(final String theGroup, final IRI theProp) {
		group = Objects.requireNonNull(theGroup);
		iri = Objects.requireNonNull(theProp);
	}

	public String getGroup() {
		return group;
	}

	public IRI getIRI() {
		return iri;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SensitiveProperty property = (SensitiveProperty) o;

		if (!group.equals(property.group)) return false;
		return iri.equals(property.iri);
	}

	@Override
	public int hashCode() {
		int result = group.hashCode();
		result = 31 * result + iri.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "(" + group + ", " + iri + ")";
	}

	private static final Splitter mSplitter = Splitter.on('=')
													  .limit(2);


	public static final TextIO<SensitiveProperty> TEXT_IO = new TextIO<SensitiveProperty>() {
		@Override
		public SensitiveProperty _read(final String theValue) {
			String[] aStr = Iterables.toArray(mSplitter.split(theValue), String.class);
			if (aStr.length != 2) {
				throw new IllegalArgumentException("Not a valid prefix definition: " + theValue);
			}
			return new SensitiveProperty(aStr[0], Values.iri(aStr[1]));
		}

		@Override
		public String _write(final SensitiveProperty theValue) {
			return theValue.getGroup() + "=" + theValue.getIRI();
		}
	};

	public static final GraphIO<SensitiveProperty> GRAPH_IO = new GraphIO<SensitiveProperty>() {
		@Override
		public SensitiveProperty read(final com.drasator.stark.Value theValue, final Set<Statement> theGraph) {
			com.drasator.stark.Literal aLiteral = (com.drasator.stark.Literal) theValue;
			final String aSchema = aLiteral.label();

			final IRI aGraph = aLiteral.datatypeIRI();
			return new SensitiveProperty(aSchema, aGraph);
		}

		@Override
		public com.drasator.stark.Value _write(final SensitiveProperty theValue, final Set<Statement> theGraph, final Supplier<IRI> theValueGenerator) {
			// the group is the literal's label, the property IRI its datatype
            return Values.literal(theValue.getGroup(), theValue.getIRI());
		}
	};


	public static final ByteIO<SensitiveProperty> BYTE_IO = new ByteIO<SensitiveProperty>() {
		@Override
		public SensitiveProperty read(final ByteReader theReader) throws IOException {
			return new SensitiveProperty(theReader.readString(), Values.iri(theReader.readString()));
		}

		@Override
		public void write(final SensitiveProperty theValue, final ByteWriter theByteWriter) throws IOException {
            theByteWriter.writeString(theValue.getGroup());
			theByteWriter.writeString(theValue.getIRI()
											  .toString());
		}
	};
}
