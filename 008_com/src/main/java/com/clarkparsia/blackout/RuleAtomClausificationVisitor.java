/*
 * Translates the atoms of a rule, visited one at a time, into rule Terms built by
 * OrtizTermFactory. The terms are kept in visit order in either a body set or a head set, and
 * setBody chooses which one. Each visit method turns its arguments into Terms through
 * getFunctionArg, which keeps a map so that the same source term always yields the same Term and
 * each new variable gets the next integer index. An atom that cannot be converted clears a success
 * flag and logs a warning, and after that getResult returns null instead of a list. The second
 * constructor takes its map from the caller, so any terms already in that map are reused.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.axiom.DataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.DifferentIndividuals;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.SameIndividual;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.builtins.Functions;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.ClassVariable;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.DataPropertyVariable;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectPropertyVariable;
import com.clarkparsia.pellet.api.term.function.BindAtom;
import com.clarkparsia.pellet.api.term.function.Expression;
import com.clarkparsia.pellet.api.term.function.FilterAtom;
import com.clarkparsia.pellet.api.term.function.Function;
import com.clarkparsia.pellet.api.term.function.FunctionEval;
import com.clarkparsia.pellet.api.term.query.DirectTypeAssertion;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitorVoid;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Visitor implementation that converts the atoms in an axiom into a list of rule {@link Term}s.
 *
 */
final class RuleAtomClausificationVisitor extends BaseTermVisitorVoid {

    /**
     * Once cleared by an unsupported atom, this flag is never set back, so a single failure makes
     * getResult return null for everything this visitor has collected.
     */
    private boolean success = true;
    /**
     * A LinkedHashSet keeps terms in visit order and stores an identical term only once when the
     * same atom appears twice.
     */
    private Set<Term> mBodyTerms = Sets.newLinkedHashSet();
    private Set<Term> mHeadTerms = Sets.newLinkedHashSet();
    /**
     * Starts at 0 and goes up once for each source variable not seen before, so the first three
     * distinct variables become variables 0, 1 and 2.
     */
    private int mNextVariableIndex = 0;
    /**
     * Maps each source term to its converted Term, so a variable or constant that is used again
     * maps back to the same Term.
     */
    private Map<com.clarkparsia.pellet.api.term.Term, Term> mVarsMap;
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleAtomClausificationVisitor.class);
    /**
     * This is false by default, so until setBody(true) is called, atoms go to the head set and
     * built-ins are rejected.
     */
    private boolean isBody;

    protected RuleAtomClausificationVisitor() {
        mVarsMap = Maps.newHashMap();
    }

    protected RuleAtomClausificationVisitor(Map<com.clarkparsia.pellet.api.term.Term, Term> theTermTermMap) {
        mVarsMap = theTermTermMap;
    }

    /**
     * Only the set chosen by the current isBody value is returned, so calling setBody between the
     * visits and this call changes which terms come back.
     */
    protected ImmutableList<Term> getResult() {
        if (!success) {
            return null;
        }

        return ImmutableList.copyOf(isBody ? mBodyTerms : mHeadTerms);
    }

    @Override
    public void defaultVisit(com.clarkparsia.pellet.api.term.Term term) {
        // Any atom type that has no visit overload of its own ends up here and fails the whole
        // conversion.
        success = false;
        LOGGER.warn("The rule contains an unsupported atom: {}", term.toString());
    }

    @Override
    public void visit(ObjectPropertyAssertion assertion) {
        Individual subject = assertion.getSubject();
        ObjectProperty property = assertion.getProperty();
        Individual object = assertion.getObject();

        Term subjectTerm = getFunctionArg(subject);
        Term objectTerm = getFunctionArg(object);

        // A named property gives a plain property assertion, while a property variable becomes a
        // Variable term that is passed as an argument of a fact assertion.
        if (property instanceof NamedObjectProperty) {
            addTerm(OrtizTermFactory.propertyAssertion(property,  subjectTerm, objectTerm));
        }
        else if (property instanceof ObjectPropertyVariable) {
            Variable propertyVariable = (Variable) getFunctionArg(property);
            addTerm(OrtizTermFactory.propertyFactAssertion(subjectTerm, propertyVariable, objectTerm));
        }
        else {
            success = false;
            LOGGER.warn("The rule contains an unsupported atom: {}", assertion.toString());
        }

    }

    @Override
    public void visit(DataPropertyAssertion assertion) {

        Individual subject = assertion.getSubject();
        DataProperty property = assertion.getProperty();
        LiteralValue object = assertion.getObject();

        Term subjectTerm = getFunctionArg(subject);
        Term objectTerm = getFunctionArg(object);

        if (property instanceof NamedDataProperty) {
            addTerm(OrtizTermFactory.propertyAssertion(property,  subjectTerm, objectTerm));
        }
        else if (property instanceof DataPropertyVariable) {
            Variable propertyVariable = (Variable) getFunctionArg(property);
            addTerm(OrtizTermFactory.propertyFactAssertion(subjectTerm, propertyVariable, objectTerm));
        }
        else {
            success = false;
            LOGGER.warn("The rule contains an unsupported atom: {}", assertion.toString());
        }
    }

    @Override
    public void visit(TypeAssertion assertion) {
        ClassExpression classExpression = assertion.getType();
        Individual individual = assertion.getIndividual();

        Term individualTerm = getFunctionArg(individual);

        // A named class gives a class assertion, a class variable gives a type assertion with the
        // class as an argument, and any complex class expression is rejected.
        if (classExpression instanceof NamedClass) {
            addTerm(OrtizTermFactory.classAssertion((NamedClass) classExpression, individualTerm));
        }
        else if (classExpression instanceof ClassVariable) {
            Variable typeVariable = (Variable) getFunctionArg(classExpression);
            addTerm(OrtizTermFactory.typeAssertion(individualTerm, typeVariable));
        }
        else {
            success = false;
            LOGGER.warn("The rule contains an unsupported atom: {}", assertion.toString());
        }

    }

    @Override
    public void visit(DirectTypeAssertion assertion) {
        // Unlike TypeAssertion, the type always goes through getFunctionArg, so this method has no
        // unsupported branch.
        ClassExpression classExpression = assertion.getType();
        Individual individual = assertion.getIndividual();

        Term individualTerm = getFunctionArg(individual);
        Term typeTerm = getFunctionArg(classExpression);

        addTerm(OrtizTermFactory.directTypeAssertion(individualTerm, typeTerm));
    }

    @Override
    public void visit(SameIndividual assertion) {
        // Only neighbouring pairs are emitted: for a, b, c this adds a=b and b=c, which is n-1
        // terms, and nothing at all when there are fewer than two arguments.
        Individual[] args = assertion.getArgs().toArray(new Individual[0]);
        for (int i = 0; i < args.length - 1; i++) {
            addTerm(OrtizTermFactory.equalityAssertion(getFunctionArg(args[i]), getFunctionArg(args[i + 1])));
        }
    }

    @Override
    public void visit(DifferentIndividuals assertion) {
        // Every pair is emitted: for a, b, c this adds a≠b, a≠c and b≠c, which is n(n-1)/2 terms.
        Individual[] args = assertion.getArgs().toArray(new Individual[0]);
        for (int i = 0; i < args.length - 1; i++) {
            for (int j = i+1; j < args.length; j++) {
                addTerm(OrtizTermFactory.inequalityAssertion(getFunctionArg(args[i]), getFunctionArg(args[j])));
            }
        }

    }

    @Override
    public void visit(FilterAtom assertion) {

        // A filter binds no variable, so passing null selects an eval assertion rather than a bind
        // assertion.
        processSWRLBuiltIn(assertion.getValue(), null);

    }

    @Override
    public void visit(BindAtom bind) {

        processSWRLBuiltIn(bind.getValue(), bind.getVar());
    }

    private void processSWRLBuiltIn(Expression assertion, com.clarkparsia.pellet.api.term.entity.Variable bindVar) {
		addTerm(createSWRLBuiltIn(assertion, bindVar));
    }

    private Term createSWRLBuiltIn(Expression assertion, com.clarkparsia.pellet.api.term.entity.Variable bindVar) {

        // Built-ins are accepted only in the body. In the head the term is still built and added,
        // but success is cleared, so getResult returns null.
        if (!isBody) {
            success = false;
            LOGGER.warn("The rule contains an unsupported head atom: {}", assertion.toString());
        }

        List<Term> args = Lists.newArrayList();
        boolean isBind = (bindVar != null);
        // The bound variable goes first in the argument list, ahead of the function's own
        // arguments.
        if (isBind) {
            args.add(getFunctionArg(bindVar));
        }
        Function theFunction;
        if (assertion instanceof FunctionEval) {
            FunctionEval eval = (FunctionEval) assertion;
            theFunction = eval.getFunction();
            for (Expression en : eval.getArgs()) {
                args.add(getFunctionArg(en));
            }
        }
        else {
            theFunction = Functions.EQUAL;
            args.add(getFunctionArg(assertion));
        }

        return isBind ? OrtizTermFactory.swrlBindAssertion(theFunction, args) : OrtizTermFactory.swrlEvalAssertion(theFunction, args);
	}

    private void addTerm(Term term) {
    	if (isBody) {
    		mBodyTerms.add(term);
    	}
    	else {
    		mHeadTerms.add(term);
    	}
    }

    /**
     * Checks the map first. On a miss, a variable gets a fresh index, a nested function call
     * becomes a built-in term, and anything else is cast to Entity and made a constant. The new
     * Term is then stored so that later lookups reuse it.
     */
    private Term getFunctionArg(com.clarkparsia.pellet.api.term.Term term) {

        if (mVarsMap.containsKey(term)) {
            return mVarsMap.get(term);
        }
        else {
            Term newTerm;
            if (term instanceof com.clarkparsia.pellet.api.term.entity.Variable){
                newTerm = TermFactory.variable(mNextVariableIndex++);
            }
            else if (term instanceof FunctionEval) {
                // The nested call is built but not added on its own. Its arguments pass through
                // this method recursively, and the head check in createSWRLBuiltIn applies to it
                // as well.
                newTerm = createSWRLBuiltIn((FunctionEval)term, null);
            }
            else {
                // A term that is not a variable, not a function call and not an Entity would make
                // this cast throw ClassCastException.
                newTerm = OrtizTermFactory.constant((Entity) term);
            }
            mVarsMap.put(term, newTerm);
            return newTerm;
        }
    }

    /**
     * Call this before visiting the atoms of each part, since it controls both where addTerm
     * stores terms and whether built-ins are allowed.
     */
    public void setBody (boolean isBody) {
        this.isBody = isBody;
    }

}
