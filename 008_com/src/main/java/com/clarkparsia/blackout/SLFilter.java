/*
 * Decides whether axioms fall into an accepted fragment by overriding RLFilter's
 * position-dependent checks on class expressions, data ranges and datatypes, using OWLProfile.ALL.
 * The subclass and superclass checks recurse over the expression structure, and the two positions
 * allow different constructors. A negation on the superclass side switches to the subclass rules
 * for its argument. Rules are accepted without inspecting their atoms.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.axiom.DataInverseFunctional;
import com.clarkparsia.pellet.api.term.axiom.Reflexive;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataAll;
import com.clarkparsia.pellet.api.term.entity.DataAnd;
import com.clarkparsia.pellet.api.term.entity.DataHasValue;
import com.clarkparsia.pellet.api.term.entity.DataMax;
import com.clarkparsia.pellet.api.term.entity.DataOneOf;
import com.clarkparsia.pellet.api.term.entity.DataSome;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.NamedIndividual;
import com.clarkparsia.pellet.api.term.entity.ObjectAll;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectHasValue;
import com.clarkparsia.pellet.api.term.entity.ObjectMax;
import com.clarkparsia.pellet.api.term.entity.ObjectNot;
import com.clarkparsia.pellet.api.term.entity.ObjectOneOf;
import com.clarkparsia.pellet.api.term.entity.ObjectOr;
import com.clarkparsia.pellet.api.term.entity.ObjectSome;
import com.clarkparsia.pellet.api.term.entity.OneOf;
import com.clarkparsia.pellet.api.term.entity.RestrictedDatatype;
import com.clarkparsia.pellet.api.term.rule.Rule;

/**
 * <p>
 * Filter that matches all SL constructs
 * </p>
 */
public final class SLFilter extends RLFilter {

    /**
     * Hands OWLProfile.ALL to the parent filter.
     */
    public SLFilter() {
        super(OWLProfile.ALL);
    }

    @Override
    protected boolean isValidSubClass(final ClassExpression sub) {
        // A named class is accepted in either position without further checks.
        if (sub.isNamed()) {
            return true;
        }

        // A conjunction is valid only if every conjunct is, so an empty argument list yields true.
        if (sub instanceof ObjectAnd) {
            for (final ClassExpression arg : ((ObjectAnd) sub).getArgs()) {
                if (!isValidSubClass(arg)) {
                    return false;
                }
            }

            return true;
        }

        // Unions are accepted only on the subclass side, because isValidSuperClass has no ObjectOr
        // case and returns false for them.
        if (sub instanceof ObjectOr) {
            for (final ClassExpression arg : ((ObjectOr) sub).getArgs()) {
                if (!isValidSubClass(arg)) {
                    return false;
                }
            }

            return true;
        }

        // Any enumeration is accepted as a subclass whatever its size, whereas the superclass side
        // allows singletons only.
        if (sub instanceof ObjectOneOf) {
            return true;
        }

        // An existential needs a valid property and a filler that is again valid as a subclass.
        if (sub instanceof ObjectSome) {
            return isValidProperty(((ObjectSome) sub).getProperty()) && isValidSubClass(((ObjectSome) sub).getQualification());
        }

        if (sub instanceof ObjectHasValue) {
            return isValidProperty(((ObjectHasValue) sub).getProperty());
        }

        if (sub instanceof DataSome) {
            return isValidProperty(((DataSome) sub).getProperty()) && isValidDataRange(((DataSome) sub).getQualification());
        }

        if (sub instanceof DataHasValue) {
            return isValidProperty(((DataHasValue) sub).getProperty());
        }

        // Anything else is rejected, for example ObjectAll or ObjectMax in subclass position.
        return false;
    }

    @Override
    protected boolean isValidSuperClass(final ClassExpression sup) {
        if (sup.isNamed()) {
            return true;
        }

        if (sup instanceof ObjectAnd) {
            for (final ClassExpression arg : ((ObjectAnd) sup).getArgs()) {
                if (!isValidSuperClass(arg)) {
                    return false;
                }
            }

            return true;
        }

        if (sup instanceof ObjectSome) {
            return isValidProperty(((ObjectSome) sup).getProperty()) && isValidSuperClass(((ObjectSome) sup).getQualification());
        }

        // A negation is accepted when its argument would pass as a subclass, so the complement of
        // a union of named classes passes.
        if (sup instanceof ObjectNot) {
            return isValidSubClass(((ObjectNot) sup).getArg());
        }

        // A universal restriction is accepted only on the superclass side, with its filler checked
        // by the superclass rules.
        if (sup instanceof ObjectAll) {
            return isValidProperty(((ObjectAll) sup).getProperty()) && isValidSuperClass(((ObjectAll) sup).getQualification());
        }

        if (sup instanceof ObjectHasValue) {
            return isValidProperty(((ObjectHasValue) sup).getProperty());
        }

        // The filler is checked with the subclass rules, unlike ObjectSome. For example, max 1
        // r.(A or B) passes, while a cardinality of 2 fails.
        if (sup instanceof ObjectMax) {
            // only max cardinalities of 0 or 1
            return (((ObjectMax) sup).getCardinality() == 0 || ((ObjectMax) sup).getCardinality() == 1)
                    && isValidProperty(((ObjectMax) sup).getProperty())
                    && isValidSubClass(((ObjectMax) sup).getQualification());
        }

        if (sup instanceof DataAll) {
            return isValidProperty(((DataAll) sup).getProperty()) && isValidDataRange(((DataAll) sup).getQualification());
        }

        if (sup instanceof DataSome) {
            return isValidProperty(((DataSome) sup).getProperty()) && isValidDataRange(((DataSome) sup).getQualification());
        }

        if (sup instanceof DataHasValue) {
            return isValidProperty(((DataHasValue) sup).getProperty());
        }

        if (sup instanceof DataMax) {
            // only max cardinalities of 0 or 1
            return (((DataMax) sup).getCardinality() == 0 || ((DataMax) sup).getCardinality() == 1)
                    && isValidProperty(((DataMax) sup).getProperty())
                    && isValidDataRange(((DataMax) sup).getQualification());
        }

        // An enumeration with two members, which is accepted as a subclass, fails here.
        if (sup instanceof OneOf<?>) {
            // only singleton enumerations of a named individual or literal
            if (((OneOf<?>) sup).getArgs().size() == 1) {
                for (final Object arg : ((OneOf<?>) sup).getArgs()) {
                    // The single member must be a NamedIndividual or a LiteralValue, so an
                    // anonymous individual fails.
                    if (!(arg instanceof NamedIndividual) && !(arg instanceof LiteralValue)) {
                        return false;
                    }
                }

                return true;
            }

            return false;
        }

        return false;
    }

    @Override
    protected boolean isValidDataRange(final Datatype range) {
        // A named datatype is delegated to the datatype check below.
        if (range instanceof NamedDatatype) {
            return isValidDatatype((NamedDatatype) range);
        }

        if (range instanceof DataAnd) {
            for (final Datatype r : ((DataAnd) range).getArgs()) {
                if (!isValidDataRange(r)) {
                    return false;
                }
            }

            return true;
        }

        // Only the base datatype is checked, and the restriction's facets are not examined.
        if (range instanceof RestrictedDatatype) {
            return isValidDatatype(((RestrictedDatatype) range).getDatatype());
        }

        // A data enumeration is accepted whatever its literals are.
        if (range instanceof DataOneOf) {
            return true;
        }

        return false;
    }

    /**
     * Returns true for built-in datatypes and for any datatype whose string form lacks the XSD
     * namespace. Only XSD-namespace names that are not built in are rejected.
     */
    @Override
    protected boolean isValidDatatype(final NamedDatatype datatype) {
        // we only support builtin XSD datatypes
        return Datatypes.isBuiltIn(datatype) || !datatype.toString().contains("http://www.w3.org/2001/XMLSchema#");
    }

    /**
     * Validity depends only on the property, and the same holds for DataInverseFunctional below.
     */
    @Override
    public Boolean visit(final Reflexive axiom) {
        return isValidProperty(axiom.getProperty());
    }

    @Override
    public Boolean visit(final DataInverseFunctional axiom) {
        return isValidProperty(axiom.getProperty());
    }

    /**
     * Every rule is accepted without any check on its atoms.
     */
    @Override
    public Boolean visit(final Rule axiom) {
        return true;
    }
}
