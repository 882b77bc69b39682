package com.clarkparsia.blackout;

import com.carrotsearch.hppc.ObjectLongHashMap;
import com.selrobex.common.openrdf.util.OWL2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.net.URI;
import java.util.EnumMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>A Factory style class for creating DataLog atoms
 * </p>
 * <p>
 * Utility factory methods for creating DataLog atoms.  For
 * convenience, all methods are static.
 * </p>
 */
public final class TermFactory {
    
    private static EnumMap<TermType, ObjectLongHashMap<String>> mAtomIDsMap = Maps.newEnumMap(TermType.class);

    private static AtomicLong PREDICATE_ID = new AtomicLong();

	static {
        for (final TermType aTermType : TermType.values()) {
            mAtomIDsMap.put(aTermType, new ObjectLongHashMap<String>());
        }
	}
	
	/**
	 * This must stay below the static block, since it fills the maps that atomID() reads; moved
	 * above, atomID() would get a null map. As the first allocation, "Q" gets ID 0 and owl:Nothing
	 * gets ID 1.
	 */
	static final long QUERY_PREDICATE_ID = atomID("Q", TermType.QUERY_HEAD);
	
	static final long INCONSISTENCY_PREDICATE_ID = atomID(OWL2.NOTHING.stringValue(), TermType.CLASS_ASSERTION);

	/**
	 * Constructor
	 */
	private TermFactory() {
	}
	
	static FunctionalTerm queryHead(ImmutableList<Term> theArgs) {
		// Uses the same name and type as QUERY_PREDICATE_ID, so every query head carries that ID.
		return atom("Q", TermType.QUERY_HEAD, theArgs);
	}
	
    /**
     * Create a unary atom with the prediate name theName. Convenience method
     * @param theName the name of the atom
     * @param theArg the term in the argument
     * @return a unary atom with name theName and term theArg
     */
    public static FunctionalTerm atom(final String theName, final TermType theType, final Term theArg) {
    	return functionalTerm(theName, theType, ImmutableList.of(theArg));
    }

    /**
     * Create a binary atom with the predicate name theName. Convenience method
     * @param theName the name of the atom
     * @param theArg1 the first argument of the atom
     * @param theArg2 the second argument of the atom
     * @return a binary atom with name theName and terms theArg1 and theArg2
     */
    public static FunctionalTerm atom(final String theName, final TermType theType, final Term theArg1, final Term theArg2) {
    	return functionalTerm(theName, theType, ImmutableList.of(theArg1, theArg2));
    }

    /**
     * Create a ternary atom with the predicate name theName. Convenience method
     * @param theName the name of the atom
     * @param theArg1 the first argument of the atom
     * @param theArg2 the second argument of the atom
     * @param theArg3 the third argument of the atom
     * @return a ternary atom with name theName and terms theArg1, theArg2, and theArg3
     */
    public static FunctionalTerm atom(final String theName, final TermType theType, final Term theArg1, final Term theArg2, final Term theArg3) {
    	return functionalTerm(theName, theType, ImmutableList.of(theArg1, theArg2, theArg3));
    }	
    	
    /**
     * Create a atom with name theName and arguments theArgs.
     * @param theName name of the atom
     * @param theType the type of the atom
     * @param theArgs argumentse of the atom
     * @return an atom with name theName and arguments theArgs
     */
    public static FunctionalTerm atom(final String theName, final TermType theType, final ImmutableList<Term> theArgs) {
    	return functionalTerm(theName, theType, theArgs);
    }
    
    static FunctionalTerm functionalTerm(final String theName, final TermType theType, final Iterable<Term> theArgs) {
    	final long id = atomID(theName, theType);
    	return new FunctionalTerm(id, theName, theType, theArgs);
    }

    static FunctionalTerm functionalTerm(final String theName, final Iterable<Term> theArgs) {
        return functionalTerm(theName, TermType.FUNCTIONAL_TERM, theArgs);
   }

    /**
     * Create a variable with index theIndex
     * @param theIndex variable index
     * @return variable with index
     */
    public static Variable variable(final int theIndex) {
        // Variables get no ID from the maps.
        return new Variable(theIndex);
    }

    public static FunctionalTerm constant(final String theName, final TermType theType) {
            return functionalTerm(theName, theType, ImmutableList.<Term>of());
    }

    static FunctionalTerm constant(final String theName) {
		// Typed as LITERAL, not FUNCTIONAL_TERM, so it shares IDs with literal(name).
		return functionalTerm(theName, TermType.LITERAL, ImmutableList.<Term>of());
	}
        
   /**
     * Create a simple literal with name and no language or datatype
     * @param theName the name
     * @return a literal with name theName
     */
    public static Literal literal(final String theName) {
    	// The ID depends on the name alone: this literal, the language-tagged and datatyped ones,
    	// and constant(name) all share one ID.
    	final long id = atomID(theName, TermType.LITERAL);
    	return new Literal(id, theName);
    }

    /**
     * Create a literal with name and language tag
     * @param theName the name
     * @param theLanguage the language tag
     * @return a literal with the name and language tag
     */
    public static Literal literal(final String theName, final String theLanguage) {
    	final long id = atomID(theName, TermType.LITERAL);
    	return new Literal(id, theName, theLanguage);
    }

    /**
     * Create a literal with name and datatype
     * @param theName the name
     * @param theDataType the datatype 
     * @return a literal with the name and datatype
     */
    public static Literal literal(final String theName, final URI theDataType) {
    	final long id = atomID(theName, TermType.LITERAL);
    	return new Literal(id, theName, theDataType);
    }

    /**
     * Create a view
     */
    static ViewAtom view(final Term theOriginal) {
        return new ViewAtom(theOriginal);
    }

	/**
	 * Returns the same ID for a name and type each time. The first request allocates it; the first
	 * ID is 0.
	 */
	static long atomID(final String name, final TermType type) {
		final ObjectLongHashMap<String> aMap = mAtomIDsMap.get(type);
        synchronized (aMap) {
            long aID;
            if (aMap.containsKey(name)) {
                // The check and the read stay together inside this lock.
                aID = aMap.get(name);
            }
            else {
                // One counter serves every type, so the same name under two types gets two
                // different IDs, and an ID never repeats across types. IDs are never freed.
                aID = PREDICATE_ID.getAndIncrement();
                aMap.put(name, aID);
            }
            return aID;
        }
	}

}
