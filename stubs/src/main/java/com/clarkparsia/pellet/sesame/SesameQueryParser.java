// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.sesame.SesameQueryParser
package com.clarkparsia.pellet.sesame;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.query.Query;
import com.clarkparsia.pellet.api.query.QueryFactory;
import com.clarkparsia.pellet.api.query.QueryParser;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.builtins.Functions;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.LiteralVariable;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.function.Expression;
import com.clarkparsia.pellet.api.term.query.QueryAnd;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.rdf.RDFTerm;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.List;
import java.util.Map;
import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.algebra.*;
import org.openrdf.query.parser.ParsedGraphQuery;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.parser.sparql.SPARQLParser;

/**
 * Parses SPARQL select and construct queries with the Sesame parser, and turns their graph patterns into Pellet API
 * query atoms: {@code ?x rdf:type C} into a type assertion, RDFS and SPARQL-DL schema predicates into the schema atoms,
 * other predicates into property assertions, data property assertions for the data properties of the knowledge base
 * and for literal objects. Joins become conjunctions, unions disjunctions, optional parts optional atoms, filters and
 * binds filter and bind atoms.
 */
public class SesameQueryParser implements QueryParser {

    private static final String RDF_TYPE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";

    private static final String SESAME_DIRECT_TYPE = "http://www.openrdf.org/schema/sesame#directType";

    private static final String SESAME_DIRECT_SUBCLASSOF = "http://www.openrdf.org/schema/sesame#directSubClassOf";

    @Override
    public SelectQuery parseSelect(final String theQuery, final KnowledgeBase theKB) {
        final Query aQuery = parse(theQuery, theKB);
        if (!(aQuery instanceof SelectQuery)) {
            throw new IllegalArgumentException("Not a select query: " + theQuery);
        }
        return (SelectQuery) aQuery;
    }

    @Override
    public Query parse(final String theQuery, final KnowledgeBase theKB) {
        final ParsedQuery aParsed;
        try {
            aParsed = new SPARQLParser().parseQuery(theQuery, null);
        }
        catch (MalformedQueryException e) {
            throw new IllegalArgumentException("Invalid query: " + e.getMessage(), e);
        }
        return new Translator(theKB).query(aParsed);
    }

    /**
     * The Pellet form of a query Sesame has already parsed (e.g. a rule parsed as a construct query).
     */
    public Query parse(final ParsedQuery theQuery, final KnowledgeBase theKB) {
        return new Translator(theKB).query(theQuery);
    }

    /**
     * The translation of one query; it keeps the variables met by name so each name gives one variable.
     */
    private static final class Translator {

        private final KnowledgeBase mKB;

        private final Map<String, Variable> mVariables = Maps.newLinkedHashMap();

        private final Map<String, Value> mConstants = Maps.newHashMap();

        Translator(final KnowledgeBase theKB) {
            mKB = theKB;
        }

        Query query(final ParsedQuery theQuery) {
            TupleExpr aExpr = theQuery.getTupleExpr();
            boolean aDistinct = false;
            while (aExpr instanceof Distinct || aExpr instanceof Reduced || aExpr instanceof Slice || aExpr instanceof Order) {
                aDistinct |= aExpr instanceof Distinct;
                aExpr = ((UnaryTupleOperator) aExpr).getArg();
            }

            if (aExpr instanceof MultiProjection || (theQuery instanceof ParsedGraphQuery && aExpr instanceof Projection)) {
                final List<ProjectionElemList> aProjections = aExpr instanceof MultiProjection
                                                              ? ((MultiProjection) aExpr).getProjections()
                                                              : ImmutableList.of(((Projection) aExpr).getProjectionElemList());
                final QueryAtom aBody = atom(((UnaryTupleOperator) aExpr).getArg());
                final List<QueryAtom> aTemplate = Lists.newArrayList();
                for (ProjectionElemList aProjection : aProjections) {
                    final List<ProjectionElem> aElems = aProjection.getElements();
                    aTemplate.add(statement(patternVar(aElems.get(0).getSourceName()), patternVar(aElems.get(1).getSourceName()),
                                            patternVar(aElems.get(2).getSourceName())));
                }
                return QueryFactory.construct(aTemplate, aBody);
            }

            if (aExpr instanceof Projection) {
                final Projection aProjection = (Projection) aExpr;
                final QueryAtom aBody = atom(aProjection.getArg());
                final List<Variable> aSelected = Lists.newArrayList();
                for (ProjectionElem aElem : aProjection.getProjectionElemList().getElements()) {
                    final Variable aVariable = mVariables.get(aElem.getSourceName());
                    aSelected.add(aVariable != null ? aVariable : variable(aElem.getSourceName(), TermFactory::individualVariable));
                }
                final QueryFactory.QueryBuilder aBuilder = aDistinct ? QueryFactory.selectDistinctAll() : QueryFactory.select(aSelected);
                final SelectQuery aQuery = aBuilder.where(aBody).build();
                return aDistinct ? QueryFactory.select(aSelected).where(aBody).build() : aQuery;
            }
            throw new IllegalArgumentException("Unsupported query form: " + aExpr);
        }

        private Var patternVar(final String theName) {
            final Var aVar = new Var(theName);
            final Value aConstant = mConstants.get(theName);
            if (aConstant != null) {
                aVar.setValue(aConstant);
            }
            return aVar;
        }

        private QueryAtom atom(final TupleExpr theExpr) {
            if (theExpr instanceof StatementPattern) {
                final StatementPattern aPattern = (StatementPattern) theExpr;
                return statement(aPattern.getSubjectVar(), aPattern.getPredicateVar(), aPattern.getObjectVar());
            }
            if (theExpr instanceof Join) {
                return TermFactory.queryAnd(flatten(atom(((Join) theExpr).getLeftArg()), atom(((Join) theExpr).getRightArg())));
            }
            if (theExpr instanceof Union) {
                return TermFactory.queryOr(atom(((Union) theExpr).getLeftArg()), atom(((Union) theExpr).getRightArg()));
            }
            if (theExpr instanceof LeftJoin) {
                final LeftJoin aJoin = (LeftJoin) theExpr;
                QueryAtom aOptional = atom(aJoin.getRightArg());
                if (aJoin.getCondition() != null) {
                    aOptional = TermFactory.queryAnd(aOptional, TermFactory.filter(expression(aJoin.getCondition())));
                }
                return TermFactory.queryAnd(flatten(atom(aJoin.getLeftArg()), TermFactory.queryOptional(aOptional)));
            }
            if (theExpr instanceof Filter) {
                final QueryAtom aArg = atom(((Filter) theExpr).getArg());
                return TermFactory.queryAnd(flatten(aArg, TermFactory.filter(expression(((Filter) theExpr).getCondition()))));
            }
            if (theExpr instanceof Extension) {
                final Extension aExtension = (Extension) theExpr;
                final List<QueryAtom> aAtoms = Lists.newArrayList(atom(aExtension.getArg()));
                for (ExtensionElem aElem : aExtension.getElements()) {
                    if (aElem.getExpr() instanceof ValueConstant) {
                        mConstants.put(aElem.getName(), ((ValueConstant) aElem.getExpr()).getValue());
                    }
                    else if (!(aElem.getExpr() instanceof Var && ((Var) aElem.getExpr()).getName().equals(aElem.getName()))) {
                        aAtoms.add(TermFactory.bind(variable(aElem.getName(), TermFactory::literalVariable), expression(aElem.getExpr())));
                    }
                }
                return aAtoms.size() == 1 ? aAtoms.get(0) : TermFactory.queryAnd(flatten(aAtoms.toArray(new QueryAtom[0])));
            }
            if (theExpr instanceof SingletonSet) {
                return TermFactory.queryAnd(ImmutableList.<QueryAtom>of());
            }
            throw new IllegalArgumentException("Unsupported graph pattern: " + theExpr);
        }

        private static List<QueryAtom> flatten(final QueryAtom... theAtoms) {
            final List<QueryAtom> aResult = Lists.newArrayList();
            for (QueryAtom aAtom : theAtoms) {
                if (aAtom instanceof QueryAnd) {
                    aResult.addAll(((QueryAnd) aAtom).getArgs());
                }
                else {
                    aResult.add(aAtom);
                }
            }
            return aResult;
        }

        private QueryAtom statement(final Var theSubject, final Var thePredicate, final Var theObject) {
            if (!thePredicate.hasValue()) {
                final Value aObject = theObject.getValue();
                if (aObject instanceof Literal) {
                    return TermFactory.assertion(individual(theSubject), variable(thePredicate.getName(), TermFactory::dataPropertyVariable), literal(theObject));
                }
                return TermFactory.assertion(individual(theSubject), variable(thePredicate.getName(), TermFactory::objectPropertyVariable), individual(theObject));
            }

            final String aPredicate = thePredicate.getValue().stringValue();
            if (aPredicate.equals(RDF_TYPE)) {
                return TermFactory.type(individual(theSubject), classExpression(theObject));
            }
            if (aPredicate.equals(SESAME_DIRECT_TYPE) || aPredicate.equals(RDFTerm.SPARQL_directType.getURI())) {
                return TermFactory.directType(individual(theSubject), classExpression(theObject));
            }
            if (aPredicate.equals(RDFTerm.RDFS_subClassOf.getURI())) {
                return TermFactory.subClassOf(classExpression(theSubject), classExpression(theObject));
            }
            if (aPredicate.equals(RDFTerm.SPARQL_directSubClassOf.getURI()) || aPredicate.equals(SESAME_DIRECT_SUBCLASSOF)) {
                return TermFactory.directSubClassOf(classExpression(theSubject), classExpression(theObject));
            }
            if (aPredicate.equals(RDFTerm.SPARQL_strictSubClassOf.getURI())) {
                return TermFactory.strictSubClassOf(classExpression(theSubject), classExpression(theObject));
            }
            if (aPredicate.equals(RDFTerm.OWL_equivalentClass.getURI())) {
                return TermFactory.equivalentClasses(classExpression(theSubject), classExpression(theObject));
            }
            if (aPredicate.equals(RDFTerm.OWL_disjointWith.getURI())) {
                return TermFactory.disjointClasses(classExpression(theSubject), classExpression(theObject));
            }
            if (aPredicate.equals(RDFTerm.RDFS_subPropertyOf.getURI())) {
                return TermFactory.subObjectPropertyOf(objectProperty(theSubject), objectProperty(theObject));
            }
            if (aPredicate.equals(RDFTerm.SPARQL_directSubPropertyOf.getURI())) {
                return TermFactory.directSubObjectPropertyOf(objectProperty(theSubject), objectProperty(theObject));
            }
            if (aPredicate.equals(RDFTerm.SPARQL_strictSubPropertyOf.getURI())) {
                return TermFactory.strictSubObjectPropertyOf(objectProperty(theSubject), objectProperty(theObject));
            }
            if (aPredicate.equals(RDFTerm.OWL_inverseOf.getURI())) {
                return TermFactory.inverseProperties(objectProperty(theSubject), objectProperty(theObject));
            }
            if (aPredicate.equals(RDFTerm.OWL_sameAs.getURI())) {
                return TermFactory.sameAs(individual(theSubject), individual(theObject));
            }
            if (aPredicate.equals(RDFTerm.OWL_differentFrom.getURI())) {
                return TermFactory.differentFrom(individual(theSubject), individual(theObject));
            }

            final boolean aData = theObject.getValue() instanceof Literal || mVariables.get(theObject.getName()) instanceof LiteralVariable
                                  || (mKB != null && mKB.getDataProperties().contains(TermFactory.namedDataProperty(aPredicate)));
            if (aData) {
                return TermFactory.assertion(individual(theSubject), TermFactory.namedDataProperty(aPredicate), literal(theObject));
            }
            return TermFactory.assertion(individual(theSubject), TermFactory.namedObjectProperty(aPredicate), individual(theObject));
        }

        @SuppressWarnings("unchecked")
        private <T extends Variable> T variable(final String theName, final java.util.function.Function<String, T> theFactory) {
            final String aName = theName.startsWith("-") ? theName.substring(1).replace('-', '_') : theName;
            final Variable aVariable = mVariables.get(theName);
            if (aVariable != null) {
                try {
                    return (T) aVariable;
                }
                catch (ClassCastException e) {
                    throw new IllegalArgumentException("The variable " + theName + " is used as two kinds of terms");
                }
            }
            final T aNew = theFactory.apply(aName);
            mVariables.put(theName, aNew);
            return aNew;
        }

        private Individual individual(final Var theVar) {
            if (!theVar.hasValue()) {
                final Variable aVariable = mVariables.get(theVar.getName());
                return aVariable instanceof Individual ? (Individual) aVariable : variable(theVar.getName(), TermFactory::individualVariable);
            }
            final Value aValue = theVar.getValue();
            if (aValue instanceof BNode) {
                return TermFactory.anonymousIndividual(((BNode) aValue).getID());
            }
            if (aValue instanceof Literal) {
                throw new IllegalArgumentException("A literal where an individual is expected: " + aValue);
            }
            return TermFactory.namedIndividual(aValue.stringValue());
        }

        private ClassExpression classExpression(final Var theVar) {
            if (!theVar.hasValue()) {
                return variable(theVar.getName(), TermFactory::classVariable);
            }
            return TermFactory.namedClass(theVar.getValue().stringValue());
        }

        private ObjectProperty objectProperty(final Var theVar) {
            if (!theVar.hasValue()) {
                return variable(theVar.getName(), TermFactory::objectPropertyVariable);
            }
            return TermFactory.namedObjectProperty(theVar.getValue().stringValue());
        }

        private LiteralValue literal(final Var theVar) {
            if (!theVar.hasValue()) {
                return variable(theVar.getName(), TermFactory::literalVariable);
            }
            return literal((Literal) theVar.getValue());
        }

        private static com.clarkparsia.pellet.api.term.entity.Literal literal(final Literal theLiteral) {
            if (theLiteral.getLanguage().isPresent()) {
                return TermFactory.literal(theLiteral.getLabel(), theLiteral.getLanguage().get());
            }
            return TermFactory.literal(theLiteral.getLabel(), TermFactory.namedDatatype(theLiteral.getDatatype().stringValue()));
        }

        private Expression expression(final ValueExpr theExpr) {
            if (theExpr instanceof Var) {
                final Var aVar = (Var) theExpr;
                if (aVar.hasValue()) {
                    return value(aVar.getValue());
                }
                final Variable aVariable = mVariables.get(aVar.getName());
                return aVariable != null ? aVariable : variable(aVar.getName(), TermFactory::literalVariable);
            }
            if (theExpr instanceof ValueConstant) {
                return value(((ValueConstant) theExpr).getValue());
            }
            if (theExpr instanceof Compare) {
                final Compare aCompare = (Compare) theExpr;
                return eval(comparison(aCompare.getOperator()), expression(aCompare.getLeftArg()), expression(aCompare.getRightArg()));
            }
            if (theExpr instanceof SameTerm) {
                // the parser's form of a variable repeated in one pattern, e.g. ?x :likes ?x
                return eval(Functions.EQUAL, expression(((SameTerm) theExpr).getLeftArg()), expression(((SameTerm) theExpr).getRightArg()));
            }
            if (theExpr instanceof And) {
                return eval(Functions.AND, expression(((And) theExpr).getLeftArg()), expression(((And) theExpr).getRightArg()));
            }
            if (theExpr instanceof Or) {
                return eval(Functions.OR, expression(((Or) theExpr).getLeftArg()), expression(((Or) theExpr).getRightArg()));
            }
            if (theExpr instanceof Not) {
                return eval(Functions.NOT, expression(((Not) theExpr).getArg()));
            }
            if (theExpr instanceof MathExpr) {
                final MathExpr aMath = (MathExpr) theExpr;
                final Functions aFunction;
                switch (aMath.getOperator()) {
                    case PLUS: aFunction = Functions.ADD; break;
                    case MINUS: aFunction = Functions.SUBTRACT; break;
                    case MULTIPLY: aFunction = Functions.MULTIPLY; break;
                    default: aFunction = Functions.DIVIDE; break;
                }
                return eval(aFunction, expression(aMath.getLeftArg()), expression(aMath.getRightArg()));
            }
            if (theExpr instanceof IsURI) {
                return eval(TermFactory.function("isIRI"), expression(((IsURI) theExpr).getArg()));
            }
            if (theExpr instanceof Regex) {
                return eval(Functions.MATCHES, expression(((Regex) theExpr).getArg()), expression(((Regex) theExpr).getPatternArg()));
            }
            if (theExpr instanceof FunctionCall) {
                final FunctionCall aCall = (FunctionCall) theExpr;
                final List<Expression> aArgs = Lists.newArrayList();
                for (ValueExpr aArg : aCall.getArgs()) {
                    aArgs.add(expression(aArg));
                }
                final Functions aBuiltIn = Functions.forName(aCall.getURI());
                return TermFactory.eval(aBuiltIn != null ? aBuiltIn : TermFactory.function(aCall.getURI()), aArgs);
            }
            throw new IllegalArgumentException("Unsupported expression: " + theExpr);
        }

        private static Expression value(final Value theValue) {
            if (theValue instanceof Literal) {
                return literal((Literal) theValue);
            }
            if (theValue instanceof BNode) {
                return TermFactory.anonymousIndividual(((BNode) theValue).getID());
            }
            return TermFactory.namedIndividual(theValue.stringValue());
        }

        private static Functions comparison(final Compare.CompareOp theOperator) {
            switch (theOperator) {
                case EQ: return Functions.EQUAL;
                case NE: return Functions.NOT_EQUAL;
                case LT: return Functions.LESS_THAN;
                case LE: return Functions.LESS_THAN_OR_EQUAL;
                case GT: return Functions.GREATER_THAN;
                default: return Functions.GREATER_THAN_OR_EQUAL;
            }
        }

        private static Expression eval(final com.clarkparsia.pellet.api.term.function.Function theFunction, final Expression... theArgs) {
            return TermFactory.eval(theFunction, ImmutableList.copyOf(theArgs));
        }
    }
}
