/*
 * Builds a join condition from pairs of term maps. Each addJoin call looks at the kinds of the two
 * maps (coalescing, column, constant, template or var-type) and adds equality expressions to
 * mJoinConditions through the shared RelBuilder. A pair that can never match, such as two
 * different constants or two templates that cannot be unified, clears the satisfiability flag.
 * After that, later addJoin calls are skipped and buildJoinCondition returns a false literal.
 * Column-to-column equalities are also stored in mRightToLeftFieldEquivs, and the first column
 * compared with each constant value is remembered.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.virtual.R2RMLUtils;

import eu.raltefen.api.mapping.TermMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.calcite.rex.RexNode;
import org.apache.calcite.tools.RelBuilder;
import org.openrdf.model.Value;

class JoinConditionBuilder {
	
	private final RelBuilderContext mRelBldCtx;
	private final RelBuilder mRelBuilder;
	
	/**
	 * Maps a field from the caller's right term map to the left field it was equated with. If the
	 * same right field is equated again, the later call overwrites the earlier entry.
	 */
	final Map<String, String> mRightToLeftFieldEquivs = new HashMap<>();
	
	/**
	 * Creates conditions for joining two (or more) mapping instances as part of
	 * a group basic graph pattern, e.g.,
	 * {@code <s> <p> ?o . ?o <p2> <c> . [FILTER ?o = "foobar"]}. The object
	 * of one triple pattern must match the subject of the other.
	 */
	final List<RexNode> mJoinConditions = new LinkedList<>();
	
	/**
	 * Maps each constant value compared with a field to the first field it was compared with.
	 * Later comparisons of the same value keep that first entry.
	 */
	private final Map<Value, String> mConstantToField = new HashMap<>();
	
	/**
	 * Used to indicate whether the last call to
	 * {@link #buildComparison(TermMap, TermMap)}
	 * had the parameter term maps swapped.
	 */
	private boolean mTermMapsLeftAndRight = true;

	/**
	 * Cleared when a pair of term maps can never be equal and never set back to true, so one
	 * contradiction makes the whole join condition false.
	 */
	private boolean isSatisfiable = true;
	
	public JoinConditionBuilder(RelBuilderContext theRelBldCtx) {
		this(theRelBldCtx, null);
	}
	
	/**
	 * An initial condition, if given, is ANDed with the conditions added later.
	 */
	public JoinConditionBuilder(RelBuilderContext theRelBldCtx, RexNode theJoinCondition) {
		mRelBldCtx = theRelBldCtx;
		mRelBuilder = theRelBldCtx.mRelBuilder;
		
		if (theJoinCondition != null) {
			mJoinConditions.add(theJoinCondition);
		}
	}

	public Map<String, String> getRightToLeftFieldEquivs() {
		return mRightToLeftFieldEquivs;
	}
	
	/**
	 * Returns the AND of every condition collected so far, or a false literal once any pair has
	 * proved unsatisfiable.
	 */
	public RexNode buildJoinCondition() {
		if (isSatisfiable) {
			return mRelBuilder.and(mJoinConditions);
		} else {
			return mRelBuilder.literal(false);
		}
	}

	public boolean isSatisfiable() {
		return isSatisfiable;
	}
	
	public void addJoin(TermMap theLeft, TermMap theRight) {
		/* short-circuit some worthless work if an unsatisfiable condition was found */
		if (!isSatisfiable) return;
		buildComparison(theLeft, theRight);
	}
	
	/**
	 * Orients the pair so the key is always the field from the caller's right term map. For
	 * addJoin(column a, var-type v), the dispatcher swaps the pair and calls compareColumns(v's
	 * value field, a). With the flag false, this stores v's value field → a.
	 */
	private void addFieldEquiv(String theLeftField, String theRightField) {
		if (mTermMapsLeftAndRight) {
			mRightToLeftFieldEquivs.put(theRightField, theLeftField);
		} else {
			mRightToLeftFieldEquivs.put(theLeftField, theRightField);
		}
	}
	
    /**
     * Resets the orientation flag, then picks a handler from the kinds of both maps. Handlers take
     * their arguments in a fixed kind order, so a mixed pair that arrives in the other order is
     * passed swapped and the flag is cleared. A kind outside the listed cases adds no condition.
     */
    private void buildComparison(TermMap t1, TermMap t2) {
        mTermMapsLeftAndRight = true;
        switch (R2RMLUtils.termMapType(t1)) {
        case COALESCING:
            switch (R2RMLUtils.termMapType(t2)) {
            case COALESCING:
                buildComparisonCoalescing((CoalescingTermMap)t1, (CoalescingTermMap)t2);
                break;
            case COLUMN:
                buildComparisonCoalescingColumn((CoalescingTermMap)t1, t2);
                break;
            case CONSTANT:
                buildComparisonCoalescingConstant((CoalescingTermMap)t1, t2);
                break;
            case TEMPLATE:
                buildComparisonCoalescingTemplate((CoalescingTermMap)t1, t2);
                break;
            case VARTYPE:
                buildComparisonCoalescingVarType((CoalescingTermMap)t1, (VarTypeTermMap)t2);
                break;
            default:
                break;
            }
            break;
        case COLUMN:
            switch (R2RMLUtils.termMapType(t2)) {
            case COALESCING:
                mTermMapsLeftAndRight = false;
            	buildComparisonCoalescingColumn((CoalescingTermMap)t2, t1);
            	break;
            case COLUMN:
                compareColumns(t1.getColumn(), t2.getColumn());
                break;
            case CONSTANT:
                buildComparisonColumnConstant(t1, t2);
                break;
            case TEMPLATE:
                mTermMapsLeftAndRight = false;
                buildComparisonTemplateColumn(t2, t1);
                break;
            case VARTYPE:
                mTermMapsLeftAndRight = false;
                buildComparisonVarTypeColumn((VarTypeTermMap)t2, t1);
                break;
            default:
                break;
            }
            break;
        case CONSTANT:
            switch (R2RMLUtils.termMapType(t2)) {
            case COALESCING:
                mTermMapsLeftAndRight = false;
            	buildComparisonCoalescingConstant((CoalescingTermMap)t2, t1);
            	break;
            case COLUMN:
                mTermMapsLeftAndRight = false;
                buildComparisonColumnConstant(t2, t1);
                break;
            case CONSTANT:
                buildComparisonConstant(t1, t2);
                break;
            case TEMPLATE:
                mTermMapsLeftAndRight = false;
                buildComparisonTemplateConstant(t2, t1);
                break;
            case VARTYPE:
                mTermMapsLeftAndRight = false;
                buildComparisonVarTypeConstant((VarTypeTermMap)t2, t1);
                break;
            default:
                break;
            }
            break;
        case TEMPLATE:
            switch (R2RMLUtils.termMapType(t2)) {
            case COALESCING:
                mTermMapsLeftAndRight = false;
            	buildComparisonCoalescingTemplate((CoalescingTermMap)t2, t1);
            	break;
            case COLUMN:
                buildComparisonTemplateColumn(t1, t2);
                break;
            case CONSTANT:
                buildComparisonTemplateConstant(t1, t2);
                break;
            case TEMPLATE:
                buildComparisonTemplate(t1, t2);
                break;
            case VARTYPE:
                buildComparisonTemplateVarType(t1, (VarTypeTermMap)t2);
                break;
            default:
                break;
            }
            break;
        case VARTYPE:
            switch (R2RMLUtils.termMapType(t2)) {

            case COALESCING:
                mTermMapsLeftAndRight = false;
            	buildComparisonCoalescingVarType((CoalescingTermMap)t2, (VarTypeTermMap)t1);
            	break;
            case COLUMN:
                buildComparisonVarTypeColumn((VarTypeTermMap)t1, t2);
                break;
            case CONSTANT:
                buildComparisonVarTypeConstant((VarTypeTermMap)t1, t2);
                break;
            case TEMPLATE:
                mTermMapsLeftAndRight = false;
                buildComparisonTemplateVarType(t2, (VarTypeTermMap)t1);
                break;
            case VARTYPE:
                buildComparisonVarType((VarTypeTermMap)t1, (VarTypeTermMap)t2);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

	private void buildComparisonCoalescing(CoalescingTermMap coalescing1,
			CoalescingTermMap coalescing2) {
		mJoinConditions.add(
				mRelBuilder.equals(Comparisons.termMapToSql(mRelBldCtx, coalescing1), Comparisons.termMapToSql(mRelBldCtx, coalescing2)));
	}

	private void buildComparisonCoalescingColumn(CoalescingTermMap coalescing,
			TermMap column) {
		compareTermMapColumn(coalescing, column.getColumn());
	}
	
	private void buildComparisonCoalescingConstant(CoalescingTermMap coalescing,
			TermMap constant) {
		mJoinConditions.add(mRelBuilder.equals(Comparisons.termMapToSql(mRelBldCtx, coalescing), Comparisons.termMapToSql(mRelBldCtx, constant)));
	}
	
	/**
	 * Adds a single OR over the coalescing alternatives. A column alternative matches when it
	 * equals the SQL form of the template. A template alternative matches when every field pair
	 * from the two templates is equal. An alternative whose templates cannot be paired adds false,
	 * but the satisfiability flag is left unchanged.
	 */
	private void buildComparisonCoalescingTemplate(
			final CoalescingTermMap coalescing, final TermMap template) {
		final List<RexNode> aDisjunction = new ArrayList<>();
		final CoalescingTermMap.Visitor v = new CoalescingTermMap.Visitor() {
			@Override
			public void visitColumn(TermMap t) {
				aDisjunction.add(mRelBuilder.equals(Comparisons.termMapToSql(mRelBldCtx, template), mRelBldCtx.fieldRef(t.getColumn())));
			}
			@Override
			public void visitTemplate(TermMap t) {
				List<Pair<String, String>> aFieldPairs =
						Comparisons.getTemplateComparisonFields(template, t);
				if (aFieldPairs != null) {
					final List<RexNode> aPairsEquals = aFieldPairs.stream()
							.map(p->mRelBuilder.equals(mRelBldCtx.fieldRef(p.first), mRelBldCtx.fieldRef(p.second)))
							.collect(Collectors.toList());
					aDisjunction.add(mRelBuilder.and(aPairsEquals));
				} else {
					aDisjunction.add(mRelBuilder.literal(false));
				}
			}
		};
		coalescing.accept(v);
		mJoinConditions.add(mRelBuilder.or(aDisjunction));
	}
	
	/**
	 * Besides the equality, records the column pair in the right-to-left field map.
	 */
	private void compareColumns(String c1, String c2) {
		mJoinConditions.add(mRelBuilder.equals(mRelBldCtx.fieldRef(c1), mRelBldCtx.fieldRef(c2)));
		addFieldEquiv(c1, c2);
	}
	
	private void buildComparisonColumnConstant(TermMap column, TermMap constant) {
		compareColumnConstant(column.getColumn(), constant);
	}
	
	/**
	 * Builds an IRI when the constant's datatype is the IRI marker and a typed literal otherwise.
	 * The column is then compared with that value's SQL form.
	 */
	private void compareColumnConstant(String column, TermMap constant) {
		final Value v;
		if (R2RMLUtils.termMapDatatype(constant) == R2RMLUtils.RR.ontology().IRI) {
			v = DrasatorValueFactory.instance().createIRI(constant.getConstant());
		} else {
			v = DrasatorValueFactory.instance().createLiteral(constant.getConstant(), R2RMLUtils.termMapDatatype(constant));
		}
		mJoinConditions.add(mRelBuilder.equals(mRelBldCtx.fieldRef(column), Comparisons.constantToSql(mRelBldCtx, v)));
		if (!mConstantToField.containsKey(v)) {
			mConstantToField.put(v, column);
		}
	}
	
	private void buildComparisonTemplateColumn(TermMap template, TermMap column) {
		compareTermMapColumn(template, column.getColumn());
	}
	
	/**
	 * A null pair list means the two templates can never yield the same value, so the join is
	 * unsatisfiable. Otherwise each field pair is equated and recorded as a field equivalence.
	 */
	private void buildComparisonTemplate(TermMap tm1, TermMap tm2) {
		List<Pair<String, String>> aFieldPairs = Comparisons.getTemplateComparisonFields(tm1, tm2);
		if (aFieldPairs == null) {
			isSatisfiable = false;
		} else {
			aFieldPairs.forEach(p->compareColumns(p.first, p.second));
		}
	}
	
	private void buildComparisonTemplateConstant (TermMap template, TermMap constant) {
		// The template match is lenient unless the constant is an IRI. Each field bound by the
		// match becomes a field = string-literal condition, and no match makes the join
		// unsatisfiable.
		UriTemplate aUriTemplate = new UriTemplate(template.getTemplateString(), R2RMLUtils.termMapDatatype(constant) != R2RMLUtils.RR.ontology().IRI);
		Optional<Map<String, String>> unifier = aUriTemplate.match(constant.getConstant());
		if (unifier.isPresent()) {
			unifier.get().forEach((k,v)->mJoinConditions.add(mRelBuilder.equals(mRelBldCtx.fieldRef(k), mRelBuilder.literal(v))));
		} else {
			isSatisfiable = false;
		}
	}
	
	/**
	 * Only the constant strings are compared, not their datatypes. Equal strings add no condition,
	 * and different ones make the join unsatisfiable.
	 */
	private void buildComparisonConstant(TermMap t1, TermMap t2) {
		if (!t1.getConstant().equals(t2.getConstant())) {
			isSatisfiable = false;
		}
	}
	
	private void buildComparisonCoalescingVarType(CoalescingTermMap coalescing, VarTypeTermMap varType) {
		compareTermMapColumn(coalescing, varType.getValueField());
	}
	
	/**
	 * A var-type map takes part through its value field, treated here as a plain column, so the
	 * pair is also recorded as a field equivalence.
	 */
	private void buildComparisonVarTypeColumn(VarTypeTermMap varType, TermMap column) {
		compareColumns(varType.getValueField(), column.getColumn());
	}
	
	private void buildComparisonVarTypeConstant(VarTypeTermMap varType, TermMap constant) {
		compareColumnConstant(varType.getValueField(), constant);
	}
	
	private void buildComparisonTemplateVarType(
			TermMap template, VarTypeTermMap varType) {
		compareTermMapColumn(template, varType.getValueField());
	}
	
	private void buildComparisonVarType(VarTypeTermMap varType1, VarTypeTermMap varType2) {
		compareColumns(varType1.getValueField(), varType2.getValueField());
	}
	
	/**
	 * Equates the SQL form of any term map with the named field, without recording a field
	 * equivalence.
	 */
	private void compareTermMapColumn(TermMap termMap, String theFieldName) {
		mJoinConditions.add(mRelBuilder.equals(Comparisons.termMapToSql(mRelBldCtx, termMap), mRelBldCtx.fieldRef(theFieldName)));
	}
}
