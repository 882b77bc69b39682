/*
 * Names a data model format by a string, with equality, hash and toString all based on that name,
 * so any two instances with the same name are interchangeable. The six constants feed the lookup
 * map FORMATS. INPUTS is a fixed set, while OUTPUTS is read from the DataModelWriters registry.
 * forName lower-cases its argument before the lookup.
 */
package com.drasator.model;

import com.selrobex.common.base.ImmutableCollectors;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

public class DataModelFormat {
	private final String name;

	public DataModelFormat(final String theName) {
		name = theName;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final DataModelFormat that = (DataModelFormat) o;
		return name.equals(that.name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}

	public static final DataModelFormat TEXT = new DataModelFormat("text");
	public static final DataModelFormat OWL = new DataModelFormat("owl");
	public static final DataModelFormat SHACL = new DataModelFormat("shacl");
	public static final DataModelFormat GRAPHQL = new DataModelFormat("graphql");
	public static final DataModelFormat SQL = new DataModelFormat("sql");
	public static final DataModelFormat VIRTUAL = new DataModelFormat("virtual");

	public static final Set<DataModelFormat> INPUTS = ImmutableSet.of(OWL, SHACL, VIRTUAL);

	/**
	 * The output formats are exactly the keys registered in DataModelWriters.WRITERS, so this
	 * depends on that class being initialised.
	 */
	public static final Set<DataModelFormat> OUTPUTS = DataModelWriters.WRITERS.keySet();

	/**
	 * Each constant's name is lower case, which is what makes forName's lower-casing match them.
	 */
	public static final Map<String, DataModelFormat> FORMATS = Stream.of(TEXT, OWL, SHACL, GRAPHQL, SQL, VIRTUAL)
																	 .collect(ImmutableCollectors.toMap(DataModelFormat::getName,
																					Function.identity()));

	@Nonnull
	public static DataModelFormat forName(@Nonnull final String theName) {
		// For example "OWL" becomes "owl" and returns OWL; an unknown name makes checkNotNull
		// throw NullPointerException with "Unrecognized format: " and the name.
		return Preconditions.checkNotNull(FORMATS.get(theName.toLowerCase()), "Unrecognized format: %s", theName);
	}
}
