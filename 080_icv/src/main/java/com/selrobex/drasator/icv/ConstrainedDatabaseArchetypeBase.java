package com.selrobex.drasator.icv;

import com.selrobex.drasator.db.DatabaseArchetypeBase;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

/**
 * <p>Base implementation of a constrained DBA</p>
 */
public class ConstrainedDatabaseArchetypeBase extends DatabaseArchetypeBase implements ConstrainedDatabaseArchetype {

        /**
         * The Constraints
         */
        private final Iterable<Constraint> mConstraints;

        /**
         * Create a new ConstrainedDatabaseArchetypeBase with the given name, URI, schema + constraints.  The namespace
         * prefix for the archetype will be set to the name of the archetype.
         *
         * @param theName        the name of the DBA
         * @param theURI         the URI of the DBA
         * @param theSchema      the schema of the DBA
         * @param theConstraints the constraints
         */
        public ConstrainedDatabaseArchetypeBase(final String theName, final IRI theURI, final Iterable<Statement> theSchema, Iterable<Statement> theConstraints) {
                // Uses the archetype name as its namespace prefix by default.
                this(theName, theURI, theSchema, theConstraints, true);
        }

        /**
         * Create a new ConstrainedDatabaseArchetypeBase with the given name, URI, schema + constraints.
         *
         * @param theName                   the name of the DBA
         * @param theURI                    the URI of the DBA
         * @param theSchema                 the schema of the DBA
         * @param theConstraints            the constraints
         * @param theNamePrefixIsNamePrefix if the name of the DBA should be used as the namespace prefix.
         */
        public ConstrainedDatabaseArchetypeBase(final String theName, final IRI theURI, final Iterable<Statement> theSchema, Iterable<Statement> theConstraints, final boolean theNamePrefixIsNamePrefix) {
                // When the flag is set, a single namespace maps the name to the URI. Otherwise no
                // namespaces are registered.
                this(theName,
                     theURI,
                     theSchema,
                     theConstraints,
                     theNamePrefixIsNamePrefix
                     ? ImmutableSet.of(Values.namespace(theName, theURI.toString()))
                     : ImmutableSet.of());
        }

        public ConstrainedDatabaseArchetypeBase(final String theName, final IRI theURI, final Iterable<Statement> theSchema,
                                                final Iterable<Statement> theConstraints, final Iterable<Namespace> theNamespaces) {
                super(theName, theURI, theSchema, theNamespaces);

                // Constraints are parsed once here, so malformed constraint statements make
                // construction fail rather than any later use.
                mConstraints = readConstraints(theConstraints);
        }

        /**
         * <p>Read the constraints from the given statements.</p>
         *
         * @param theConstraints the constraints
         * @return the Constraints represented by the input
         */
        protected static Iterable<Constraint> readConstraints(Iterable<Statement> theConstraints) {
                try {
                        // Any failure is printed and then rethrown. Unchecked exceptions pass
                        // through as they are, and checked ones are wrapped in a RuntimeException.
                        return ICV.constraintsFromGraph(theConstraints);
                }
                catch (Exception e) {
                        e.printStackTrace();
                        throw Throwables.propagate(e);
                }
        }

        @Override
        public Iterable<Constraint> getConstraints() {
                return mConstraints;
        }
}
