package com.selrobex.drasator.db;

import com.selrobex.common.base.Options;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Statement;

/**
 * <p>Definition of the requirements of a database archetype.
 * </p>
 *
 *
 */
public interface DatabaseArchetype {

	/**
	 * Returns the non-null IRI identifying this archetype.
	 *
	 * @return
	 * 		the IRI of the archetype
	 */
	IRI getURI();

	/**
	 * Returns a non-null name for this archetype schema, unique among all other registered archetypes.
	 *
	 * @return
	 * 		the unique name of the archetype
	 */
	String getShortName();

	/**
	 * Return the archetype schema.
	 *
	 * @return the archetype statements
	 */
	Iterable<Statement> getSchema();

	/**
	 * Return any constraints for the archetype, defined as statements
	 *
	 * @return the archetype constraints
	 */
	Iterable<Statement> getConstraintStatements();

	/**
	 * Return any necessary namespace declarations.
	 *
	 * @return the namespace declarations
	 */
	Iterable<Namespace> getNamespaces();

	/**
	 * Both inline flags default to false here, although the options themselves are declared with a
	 * default of true; implementations wanting inline schema or constraints must override this.
	 */
	default Options getOptions() {
		return Options.of(DatabaseArchetypes.OPTION_SCHEMA_INLINE, false,
		                  DatabaseArchetypes.OPTION_CONSTRAINTS_INLINE,
		                  false);
	}
}
