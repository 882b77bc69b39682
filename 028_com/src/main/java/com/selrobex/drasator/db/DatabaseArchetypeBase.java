package com.selrobex.drasator.db;

import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;

import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * <p>Simple base implementation of {@link DatabaseArchetype}.</p>
 */
public class DatabaseArchetypeBase implements DatabaseArchetype {

	/**
	 * The archetype name
	 */
	private final String mName;

	private final IRI mURI;

	/**
	 * The statements in the archetype
	 */
	private final Iterable<Statement> mSchema;

	/**
	 * The statements comprising any constraints for this archetype
	 */
	private final Iterable<Statement> mConstraints;

	private final Set<Namespace> mNamespaces;

	/**
	 * Options associated with this archetype
	 */
	private final Options mOptions;

	/**
	 * Create a new {@link DatabaseArchetypeBase}.
	 *
	 * @param theName
	 *            the name for the archetype
	 * @param theSchema
	 *            an iterable of statements comprising the archetype
	 */
	public DatabaseArchetypeBase(final String theName, final IRI theURI, final Iterable<Statement> theSchema) {
		this(theName, theURI, theSchema, true);
	}

	public DatabaseArchetypeBase(final String theName, final IRI theURI, final Iterable<Statement> theSchema, boolean theNameAsPrefix) {
		// With theNameAsPrefix, a single namespace is declared whose prefix is the name and whose
		// IRI is theURI, so name "foo" maps foo: to the archetype IRI. A null theURI fails here
		// with a NullPointerException, before the precondition below.
		this(theName, theURI, theSchema, theNameAsPrefix ? ImmutableSet.of(Values.namespace(theName, theURI.toString())) : ImmutableSet.of());
	}

	public DatabaseArchetypeBase(final String theName,
	                             final IRI theURI,
	                             final Iterable<Statement> theSchema,
	                             final Iterable<Namespace> theNamespaces) {
		// No constraints, and both inline flags false, matching the interface default.
		this(theName, theURI, theSchema, Collections.emptyList(), theNamespaces, Options.of(DatabaseArchetypes.OPTION_SCHEMA_INLINE, false,
		                                                                                    DatabaseArchetypes.OPTION_CONSTRAINTS_INLINE, false));
	}

	/**
	 * Create a new {@link DatabaseArchetypeBase}.
	 *
	 * @param theName
	 *            the name for the archetype
	 * @param theSchema
	 *            the statements comprising the archetype
	 * @param theConstraints
	 *            the statements comprising the constraints for the archetype
	 */
	public DatabaseArchetypeBase(final String theName,
	                             final IRI theURI,
	                             final Iterable<Statement> theSchema,
	                             final Iterable<Statement> theConstraints,
	                             final Iterable<Namespace> theNamespaces,
	                             final Options theOptions) {
		mName = Preconditions.checkNotNull(theName, "Archetype name cannot be null");
		mURI = Preconditions.checkNotNull(theURI, "Archetype IRI cannot be null");
		mSchema = Preconditions.checkNotNull(theSchema, "Archetype schema cannot be null");
		mConstraints = Preconditions.checkNotNull(theConstraints, "Archetype constraints cannot be null");
		// Namespaces are copied into an immutable set, so duplicates collapse and a null iterable
		// or null element throws NullPointerException. Schema and constraints are kept as the
		// given iterables.
		mNamespaces = ImmutableSet.copyOf(theNamespaces);
		mOptions = Preconditions.checkNotNull(theOptions, "Archetype options cannot be null");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IRI getURI() {
		return mURI;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getShortName() {
		return mName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterable<Statement> getSchema() {
		return mSchema;
	}

	/**
	 *
	 * {@inheritDoc}
	 */
	@Override
	public Iterable<Namespace> getNamespaces() {
		return mNamespaces;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterable<Statement> getConstraintStatements() {
		return mConstraints;
	}

	/**
	 * Replaces the interface default, so flags passed in, such as those read from
	 * archetype.properties, take effect.
	 */
	@Override
	public Options getOptions() {
		return mOptions;
	}

	/**
	 * Reads statements from the specified resources relative to the de-referencing class. File
	 * {@code file} should be the name of a file, possibly specified by a relative path followed
	 * by {@code file}.
	 *
	 * @param theCls class to provide reference for the resource
	 * @param theResources
	 * 		the name of the files to retrieve resources from
	 * @return list of the set of statements found in the {@code file} resources
	 */
	protected static  Iterable<Statement> readStatements(final Class<?> theCls, final String... theResources) {
		List<Statement> aStatements = Lists.newArrayList();

		for (String aResource : theResources) {
			// The name resolves relative to the package of theCls unless it starts with '/'. A
			// missing resource gives null here.
			InputStream aStream = theCls.getResourceAsStream(aResource);

			// The format is chosen from the file extension; an unrecognised extension leaves it
			// null.
			RDFFormat aFormat = RDFFormats.forFile(Paths.get(aResource)).orElse(null);
			try (InputStream aIn = aStream) {
				RDFStreams.forStream(aIn).format(aFormat).parseInto(aStatements);
			} catch (Exception e) {
				// Any failure while reading or parsing, including a missing resource, surfaces as
				// an Error rather than a checked exception.
				throw new AssertionError(e);
			}
		}

		// Statements from all resources go into one list in argument order, and duplicates are
		// kept.
		return aStatements;
	}
}
