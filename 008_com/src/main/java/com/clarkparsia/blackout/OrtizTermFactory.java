package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.NamedTerm;
import com.clarkparsia.pellet.api.term.builtins.FunctionAtomRewriter;
import com.clarkparsia.pellet.api.term.entity.AnonIndividual;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.InverseObjectProperty;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.MaxCardinalityRestriction;
import com.clarkparsia.pellet.api.term.entity.NamedAnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.NamedIndividual;
import com.clarkparsia.pellet.api.term.entity.NamedProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectMax;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.api.term.function.FilterAtom;
import com.clarkparsia.pellet.api.term.function.Function;
import com.clarkparsia.pellet.api.term.query.DatatypeAtom;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Map;

/**
 * Creation of terms from pellet API entities, kept together in one place.
 */
public final class OrtizTermFactory {

	/**
	 * Hide the constructor
	 */
	private OrtizTermFactory() {
		// Always throws, so the class cannot be instantiated even through reflection; all members
		// are static.
		throw new AssertionError();
	}

	/**
	 * Return a FunctionalTerm corresponding to the input classAtom where the snd term in the functional term is the instantiation
	 * of the input term.
	 *
	 * @param theClassAtom the class whose view is to be constructed
	 * @param theTerm the corresponding instantiated term
	 * @return a FunctionalTerm representing this class view
	 */
	public static FunctionalTerm view(final NamedClass theClassAtom, final Term theTerm) {
		// The class atom is built first, so the same AUX naming rule as in classAssertion decides
		// its kind before it is wrapped as a view.
		return TermFactory.view(classAssertion(theClassAtom, theTerm));
	}

	/**
		 * Return a FunctionalTerm representing the view of the input property atom, built from a property assertion.
		 *
		 * @param theProperty the pellet property that is to be converted into a functional term
		 * @param theTerm1 the first argument of the property atom
		 * @param theTerm2 the second argument of the property atom
		 * @return a FunctionalTerm representing this property assertion
		 */
	public static FunctionalTerm view(final Property theProperty, final Term theTerm1, final Term theTerm2) {
		return TermFactory.view(propertyAssertion(theProperty, theTerm1, theTerm2));
	}


	/**
	 * Return a FunctionalTerm representing the input NamedClass.
	 * @param theNamedClass the named class to be converted to a FunctionalTerm
	 * @param theArg the input term
	 * @return a FunctionalTerm representing this named class
	 */
	public static FunctionalTerm classAssertion(NamedClass theNamedClass, final Term theArg) {
		String theClassName = theNamedClass.getName();
		// This is a case-sensitive substring test anywhere in the name, so a class named "fooAUX1"
		// is treated as auxiliary, but "fooaux" is not.
		if (theClassName.contains("AUX")) {
			return TermFactory.atom(theClassName, TermType.AUXILIARY_CLASS_ASSERTION, theArg);
		}
		else {
			return TermFactory.atom(theClassName, TermType.CLASS_ASSERTION, theArg);
		}
	}

	/**
	 * Construct a FunctionalTerm that corresponds to the input property
	 *
	 * @param theProperty the property that is to be converted to a functional term
	 * @param theTerm1 the first argument
	 * @param theTerm2 the second argument
	 * @return the functional term that corresponds to the property assertion
	 */
	static FunctionalTerm propertyAssertion(final Property theProperty, final Term theTerm1, final Term theTerm2) {
		String propertyName = null;
		if (theProperty instanceof ObjectProperty) {
			// A named object property keeps its arguments in the given order.
			if (theProperty instanceof NamedTerm) {
				propertyName = ((NamedTerm) theProperty).getName();
			}
			else {
				propertyName = ((ObjectProperty) theProperty).getNamedProperty().getName();

				// An inverse is stated through its named property with the arguments swapped, so
				// inverse(p)(a, b) becomes p(b, a).
				if (theProperty instanceof InverseObjectProperty) {
					return TermFactory.atom(propertyName, TermType.PROPERTY_ASSERTION, theTerm2, theTerm1);
				}
			}
		}
		else if (theProperty instanceof NamedDataProperty) {
			propertyName = ((NamedDataProperty) theProperty).getName();
		}
		else if (theProperty instanceof NamedAnnotationProperty) {
			propertyName = ((NamedAnnotationProperty) theProperty).getName();
		}

		// Named object, data and annotation properties all reach this point with theTerm1 and
		// theTerm2 in the given order.
		return TermFactory.atom(propertyName, TermType.PROPERTY_ASSERTION, theTerm1, theTerm2);
	}

	/**
	 * Construct a typed functional term atom that corresponds to the input entityVariable and typeVariable
	 * @param theIndividual the entityVariable to be used in the functional term
	 * @param theClass the typeVariable to be used in the functional term
	 * @return the functional term that corresponds to the type assertion represented by the entityVariable, typeVariable pair
	 */
	static FunctionalTerm typeAssertion(final Term theIndividual, final Variable theClass) {
		return TermFactory.atom("TYPE", TermType.TYPE_ASSERTION, theIndividual, theClass);
	}

	static FunctionalTerm directTypeAssertion(Term theIndividual, Term theClass) {
		return TermFactory.atom("DIRECT_TYPE", TermType.DIRECT_TYPE_ASSERTION, theIndividual, theClass);
	}

	static FunctionalTerm propertyFactAssertion(Term theSubject, Variable theProperty, Term theObject) {
		return TermFactory.atom("FACT", TermType.FACT_PROPERTY_ASSERTION, theSubject, theProperty, theObject);
	}


	static FunctionalTerm TBoxAssertion(final Term theSubject, final Term instanceOf, final Term theObject, final TermType theKind) {
		return TermFactory.atom("TBOX", theKind, theSubject, instanceOf, theObject);
	}

	/**
	 * Return a constant term that represents the input entity
	 * @param theEntity the entity to be converted to a constant
	 * @return a constant corresponding the name of the input entity and whose kind is based on the form of the entity
	 */
	public static Term constant(Entity theEntity) {
		// The first matching branch wins; named and anonymous individuals both become INDIVIDUAL
		// constants and are told apart only by name.
		if (theEntity instanceof NamedClass) {
			return TermFactory.constant(((NamedClass) theEntity).getName(), TermType.CLASS_CONSTANT);
		}
		else if (theEntity instanceof NamedProperty) {
			return TermFactory.constant(((NamedProperty) theEntity).getName(), TermType.PROPERTY_CONSTANT);
		}
		else if (theEntity instanceof NamedIndividual) {
			return TermFactory.constant(((NamedIndividual) theEntity).getName(), TermType.INDIVIDUAL);
		}
		else if (theEntity instanceof AnonIndividual) {
			return TermFactory.constant(((AnonIndividual) theEntity).getName(), TermType.INDIVIDUAL);
		}
		else if (theEntity instanceof NamedDatatype) {
			return TermFactory.constant(((NamedDatatype) theEntity).getName(), TermType.DATATYPE_CONSTANT);
		}
		else if (theEntity instanceof com.clarkparsia.pellet.api.term.entity.Literal) {
			com.clarkparsia.pellet.api.term.entity.Literal aLiteral = (com.clarkparsia.pellet.api.term.entity.Literal) theEntity;
			// A language-tagged literal keeps its language and gets no datatype; any other literal
			// carries its datatype name as a URI.
			if (aLiteral.hasLanguage()) {
				return literal(aLiteral.getLexicalValue(), aLiteral.getLanguage());
			}
			else {
				try {
					return literal(aLiteral.getLexicalValue(), new URI(aLiteral.getDatatype().getName()));
				} catch (URISyntaxException e) {
					// datatype name is not a valid URI, fall back to the plain string form
					return literal(theEntity.toString());
				}
			}
		}
		else {
			// Any other entity becomes an untyped constant named by its toString form.
			return TermFactory.constant(theEntity.toString());
		}

	}

	static Collection<Term> negativeDatatypeAssertion(FunctionAtomRewriter theFunctionAtomRewriter, Datatype theDataType,
			Term theTerm) {
		return datatypeAssertion(theFunctionAtomRewriter, theDataType, theTerm, false);
	}

	static Collection<Term> datatypeAssertion(FunctionAtomRewriter theFunctionAtomRewriter, Datatype theDataType,
			Term theTerm) {
		return datatypeAssertion(theFunctionAtomRewriter, theDataType, theTerm, true);
	}

	/**
	 * Builds a datatype atom over a literal variable named after theTerm and lets the rewriter
	 * turn it into a filter; positive false asks for the negated filter.
	 */
	private static Collection<Term> datatypeAssertion(FunctionAtomRewriter theFunctionAtomRewriter, Datatype theDataType,
			Term theTerm, boolean positive) {
		LiteralValue aLiteralValue = com.clarkparsia.pellet.api.term.TermFactory.literalVariable(theTerm.getName());
		DatatypeAtom aDatatypeAtom = com.clarkparsia.pellet.api.term.TermFactory.datatypeAtom(theDataType, aLiteralValue);
		FilterAtom aFilterAtom = theFunctionAtomRewriter.rewrite(aDatatypeAtom, positive);
		// A null filter from the rewriter gives an empty collection rather than null.
		if (aFilterAtom != null) {
			Map<com.clarkparsia.pellet.api.term.Term, Term> aVarsMap = Maps.newHashMap();
			// Maps the literal variable back to theTerm, so the clausified filters refer to
			// theTerm itself.
			aVarsMap.put(aLiteralValue, theTerm);

			FilterClausificationVisitor aRuleAtomVisitor = new FilterClausificationVisitor(aVarsMap);

			return aRuleAtomVisitor.clausify(aFilterAtom);
		} else {
			return ImmutableList.of();
		}
	}

	static FunctionalTerm maxAssertion(final MaxCardinalityRestriction theRestriction, final Term theTerm) {
		// Arguments are cardinality, property, qualification, then the term; the cardinality is
		// the decimal string of the count, e.g. max 2 gives the constant "2".
		Term cardinality = TermFactory.constant(Integer.toString(theRestriction.getCardinality()));
		Term property = TermFactory.constant(theRestriction.getProperty().toString());
		Term qualification = TermFactory.constant(theRestriction.getQualification().toString());
		TermType type = theRestriction instanceof ObjectMax
						? 	TermType.MAX_CARDINALITY_ASSERTION
						: 	TermType.MAX_CARDINALITY_ASSERTION;

		return TermFactory.atom("MAX_CARDINALITY", type, ImmutableList.of(cardinality, property, qualification, theTerm));
	}

	/**
	 * The filter flag is the only difference between the two kinds: eval assertions pass false and
	 * bind assertions pass true.
	 */
	private static Term swrlBuiltInAssertion(final Function theFunction, final boolean theFilter, final Iterable<Term> theArgs) {
		return new SWRLBuiltIn(theFunction, theFilter, theArgs);
	}

	static Term swrlEvalAssertion(final Function theFunction, Term... theArgs) {
		// The varargs are copied into an ImmutableList, which rejects null elements with a
		// NullPointerException.
		return swrlBuiltInAssertion(theFunction, false, ImmutableList.copyOf(theArgs));
	}

	static Term swrlEvalAssertion(final Function theFunction, Iterable<Term> theArgs) {
		return swrlBuiltInAssertion(theFunction, false, theArgs);
	}

	static Term swrlBindAssertion(final Function theFunction, Term... theArgs) {
		return swrlBuiltInAssertion(theFunction, true, ImmutableList.copyOf(theArgs));
	}

	static Term swrlBindAssertion(final Function theFunction, Iterable<Term> theArgs) {
		return swrlBuiltInAssertion(theFunction, true, theArgs);
	}

	static FunctionalTerm metaproperty(String name) {
		// A meta property is an atom with no arguments.
		return TermFactory.atom(name, TermType.META_PROPERTY, ImmutableList.<Term>of());
	}

	static FunctionalTerm equalityAssertion(final Term theIndividual1, final Term theIndividual2) {
		// Equality uses the owl:sameAs IRI as the atom name, with its own term type.
		return TermFactory.atom("http://www.w3.org/2002/07/owl#sameAs", TermType.EQUALITY_PROPERTY_ASSERTION, theIndividual1, theIndividual2);
	}

	static FunctionalTerm inequalityAssertion(final Term theIndividual1, final Term theIndividual2) {
		return TermFactory.atom("http://www.w3.org/2002/07/owl#differentFrom", TermType.PROPERTY_ASSERTION, theIndividual1, theIndividual2);
	}

	/**
	 * Inequality between literals, kept apart from the assertion of inequality between individuals.
	 */
	static FunctionalTerm inequalityLiterals(final Term theIndividual1, final Term theIndividual2) {
		// Literal inequality has its own name and term type, so it never matches an
		// owl:differentFrom atom.
		return TermFactory.atom("DIFFERENT_LITERALS", TermType.INEQUALITY_LITERALS_PROPERTY_ASSERTION, theIndividual1, theIndividual2);
	}

	static Literal literal(String theName) {
		// The id depends only on the lexical form and LITERAL, so literals with the same text but
		// a different language or datatype get the same id.
		long id = TermFactory.atomID(theName, TermType.LITERAL);

		return new Literal(id, theName);
	}

	static Literal literal(String theName, String theLanguage) {
		long id = TermFactory.atomID(theName, TermType.LITERAL);

		return new Literal(id, theName, theLanguage);
	}

	static Literal literal(String theName, URI theDataType) {
		long id = TermFactory.atomID(theName, TermType.LITERAL);

		return new Literal(id, theName, theDataType);
	}
}
