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
 * <p>
 * An extensible base implementation of a database archetype. If you are just reusing an existing archetype from resources and have no other Java extensions of this interface,
 * then instead you can use a resource bundle to create an archetype and not need a Java module at all. See {@link DatabaseArchetypes#setDirectory(Path)}.
 * </p>
 * <p>
 * Note: This is only appropriate for base implementations that are a part of another common module and are used for multiple archetypes. If there is a single use case for your database
 * archetype, implement the {@link DatabaseArchetype} interface directly.
 * </p>
 */

public class DatabaseArchetypeBase implements DatabaseArchetype {

	private final String mName;

	private final IRI mURI;

	private final Iterable<Statement> mSchema;

	private final Iterable<Statement> mConstraints;

	private final Set<Namespace> mNamespaces;

	private final Options mOptions;

	/**
	 * Constructor.
	 *
	 * @param theName   the short human readable archetype name
	 * @param theURI    the parent {@link IRI} used by to define the archetype
	 * @param theSchema the schema triples included in the archetype
	 */
	public DatabaseArchetypeBase(final String theName, final IRI theURI, final Iterable<Statement> theSchema) {
		this(theName, theURI, theSchema, true);
	}

	/**
	 * Constructor.
	 *
	 * @param theName         the short human readable archetype name
	 * @param theURI          the parent {@link IRI} used by to define the archetype
	 * @param theSchema       the schema triples included in the archetype
	 * @param theNameAsPrefix indicates whether or not the default name should be added as a prefix to the default namespace
	 */
	public DatabaseArchetypeBase(final String theName, final IRI theURI, final Iterable<Statement> theSchema, final boolean theNameAsPrefix) {
		this(theName, theURI, theSchema, theNameAsPrefix ? ImmutableSet.of(Values.namespace(theName, theURI.toString())) : ImmutableSet.of());
	}

	/**
	 * Constructor.
	 *
	 * @param theName       the short human readable archetype name
	 * @param theURI        the parent {@link IRI} used by to define the archetype
	 * @param theSchema     the schema triples included in the archetype
	 * @param theNamespaces the namespaces to include with the database
	 */
	public DatabaseArchetypeBase(final String theName, final IRI theURI, final Iterable<Statement> theSchema, final Iterable<Namespace> theNamespaces) {
		// Archetypes built this way carry no constraints. Both inline options are set to false,
		// overriding their declared defaults of true.
		this(theName, theURI, theSchema, Collections.emptyList(), theNamespaces, Options.of(DatabaseArchetypes.OPTION_SCHEMA_INLINE, false, DatabaseArchetypes.OPTION_CONSTRAINTS_INLINE, false));
	}

	/**
	 * Constructor.
	 *
	 * @param theName        the short human readable archetype name
	 * @param theURI         the parent {@link IRI} used by to define the archetype
	 * @param theSchema      the schema triples included in the archetype
	 * @param theConstraints the constraint triples included in the archetype
	 * @param theNamespaces  the namespaces to include with the database
	 * @param theOptions     the initial options for the new database
	 */
	public DatabaseArchetypeBase(final String theName, final IRI theURI, final Iterable<Statement> theSchema, final Iterable<Statement> theConstraints, final Iterable<Namespace> theNamespaces, final Options theOptions) {
		// Name, IRI, schema, constraints and options are rejected when null, each with its own
		// message.
		mName = Preconditions.checkNotNull(theName, "Archetype name cannot be null");
		mURI = Preconditions.checkNotNull(theURI, "Archetype IRI cannot be null");
		mSchema = Preconditions.checkNotNull(theSchema, "Archetype schema cannot be null");
		mConstraints = Preconditions.checkNotNull(theConstraints, "Archetype constraints cannot be null");
		// Namespaces are copied into an immutable set, so duplicates collapse and later changes to
		// the caller's iterable are not seen. Schema and constraints are kept as the same
		// iterables the caller passed in.
		mNamespaces = ImmutableSet.copyOf(theNamespaces);
		mOptions = Preconditions.checkNotNull(theOptions, "Archetype options cannot be null");
	}

	@Override
	public IRI getURI() {
		return mURI;
	}

	@Override
	public String getShortName() {
		return mName;
	}

	@Override
	public Iterable<Statement> getSchema() {
		return mSchema;
	}

	@Override
	public Iterable<Namespace> getNamespaces() {
		return mNamespaces;
	}

	@Override
	public Iterable<Statement> getConstraintStatements() {
		return mConstraints;
	}

	@Override
	public Options getOptions() {
		return mOptions;
	}

	/**
	 * Method to be used by implementing classes to parse resources that contain Statements.
	 *
	 * @param theContextClass the class that the resources belong to
	 * @param theResources    an array of RDF documents that contain schema/contraints statements
	 * @return an iterable containing all parsed statements
	 */
	protected static Iterable<Statement> readStatements(Class<?> theContextClass, String... theResources) {
		// Statements from every resource go into one list in argument order. Duplicates across
		// resources are kept.
		List<Statement> statements = Lists.newArrayList();

		for (String file : theResources) {
			// Class.getResourceAsStream resolves a name relative to the package of theContextClass
			// unless the name starts with "/".
			InputStream stream = theContextClass.getResourceAsStream(file);
			// The RDF format is chosen from the file extension alone. An unrecognised extension
			// leaves the format null.
			RDFFormat format = RDFFormats.forFile(Paths.get(file)).orElse(null);

			try (InputStream in = stream) {
				RDFStreams.forStream(in).format(format).parseInto(statements);
			} catch (Exception e) {
				// Any failure, including a resource that cannot be read or parsed, is rethrown as
				// an AssertionError wrapping the cause, so callers need no checked-exception
				// handling.
				throw new AssertionError(e); // Shouldn't happen
			}
		}

		return statements;
	}
}
