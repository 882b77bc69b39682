/*
 * Flattens a Calcite relational tree into a conjunctive query made of opaque inputs, field
 * constraints and computed projection columns. Project, filter and inner-join visits descend into
 * their inputs first, then update mapping state that the whole traversal shares. Leaves and all
 * other operators, including non-inner joins, become opaque inputs through addAsInput. Filter and
 * inner-join conditions are split into CNF conjuncts: equalities between fields or literals become
 * field or constant equalities, and all other conjuncts become opaque constraints. Inner joins run
 * a separate instance on the right side and merge its state with shifted numbering, and wrap runs
 * the traversal before building the query.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.virtual.vega.calcite.NameSensitiveProjectRemoveRule;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttle;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalCorrelate;
import org.apache.calcite.rel.logical.LogicalExchange;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalIntersect;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.logical.LogicalMatch;
import org.apache.calcite.rel.logical.LogicalMinus;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rel.logical.LogicalUnion;
import org.apache.calcite.rel.logical.LogicalValues;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.validate.SqlNameMatcher;
import org.apache.calcite.sql.validate.SqlNameMatchers;
import org.apache.calcite.util.Util;

@SuppressWarnings("Guava")
public class RelNodeToRelQuery implements RelShuttle {

	private final RelBuilderContext mRelBldCtx;
	private final RexBuilder mRexBld;

	/**
	 * Opaque relations in the order they were added; a FieldRef's input number is its position in
	 * this list.
	 */
	private final List<RelNode> inputs = new ArrayList<>();
	private final FieldConstraints.Builder fieldConstraints = new FieldConstraints.Builder();
	/**
	 * Maps each column position of the current node's output row to the input field it denotes;
	 * positions holding computed values are in indexToExpr instead.
	 */
	private Map<Integer, FieldRef> indexToFieldRef = new HashMap<>();
	/**
	 * Output positions that are computed expressions, already rewritten so they refer to FieldRefs
	 * rather than input positions.
	 */
	private Map<Integer, RexNode> indexToExpr = new HashMap<>();
	/**
	 * A null value marks a name that is ambiguous because it appears in more than one input.
	 */
	private Map<String, FieldRef> nameToFieldRef = new HashMap<>();
	/**
	 * Computed columns in order of creation; a FieldRef with input -1 and field k refers to entry
	 * k of this list.
	 */
	private List<Pair<RexNode, String>> projExprs = new ArrayList<>();

	/**
	 * Total field count of all inputs added so far, which is where the next input's fields start
	 * in the combined row; after a 3-column table, the next table's field 0 maps to position 3.
	 */
	private int mInputOffset = 0;

	public RelNodeToRelQuery(RelBuilderContext theRelBldCtx) {
		mRelBldCtx = theRelBldCtx;
		mRexBld = theRelBldCtx.mRelBuilder.getRexBuilder();
	}

	/**
	 * Call only after the traversal; it builds the query from the accumulated state with empty
	 * bindings.
	 */
	public RelQuery buildQuery() {
		return new ConjunctiveQuery(mRelBldCtx, ImmutableMap.of(), inputs,
				fieldConstraints.build(), projExprs, ImmutableSet.of());
	}

	/**
	 * Returns null, as every visit does; callers read the accumulated state, never the return
	 * value.
	 */
	private RelNode addAsInput(RelNode r) {
		// names occurring in more than one input are marked ambiguous with a null entry
		r.getRowType().getFieldList().forEach(f -> {
			FieldRef fr = FieldRef.of(inputs.size(), f);
			indexToFieldRef.put(f.getIndex() + mInputOffset, fr);

			if (nameToFieldRef.containsKey(f.getName()))
				nameToFieldRef.put(f.getName(), null);
			else
				nameToFieldRef.put(f.getName(), fr);
		});
		// Must follow the loop, because the FieldRefs above use inputs.size() as the number this
		// input is about to receive.
		inputs.add(r);
		mInputOffset += r.getRowType().getFieldCount();
		return null;
	}

	/**
	 * Only the last name component is used, so any qualifiers are ignored. An exact miss or an
	 * ambiguous (null) entry falls back to a case-insensitive scan when the parser is
	 * case-insensitive; that scan takes the first key in HashMap order. Throws
	 * IllegalArgumentException if nothing resolves.
	 */
	public FieldRef resolveField(List<String> qualifiedFieldName) {
		String fieldName = Util.last(qualifiedFieldName);
		FieldRef fr = nameToFieldRef.get(fieldName);
		if (fr == null && !mRelBldCtx.getConfig().getParserConfig().caseSensitive()) {
			SqlNameMatcher nameMatcher = SqlNameMatchers.withCaseSensitive(false);
			fr = nameToFieldRef.keySet().stream()
					.filter(entry -> nameMatcher.matches(entry, fieldName))
					.findFirst().map(nameToFieldRef::get).orElse(null);
		}
		if (fr == null)
			throw new IllegalArgumentException("field [" + Joiner.on(".").join(qualifiedFieldName) + "] not found");
		else
			return fr;
	}

	/**
	 * Example: a = b AND (c > 1 OR d < 2) yields one field equality and one opaque constraint.
	 * checkState throws IllegalStateException if the builder rejects an opaque constraint.
	 */
	private void addConstraint(RexNode constraint) {
		List<RexNode> conjuncts = RelOptUtil.conjunctions(RexUtil.toCnf(mRexBld, constraint));
		conjuncts.forEach(filterExpr -> {
			filterExpr = mRelBldCtx.simplify(filterExpr);
			if (filterExpr.getKind() == SqlKind.EQUALS) {
				List<RexNode> operands = ((RexCall) filterExpr).getOperands();
				if (tryAddEqConstraint(operands.get(0), operands.get(1)))
					return;
			}
			Preconditions.checkState(fieldConstraints.addOpaqueConstraint(resolveInputs(filterExpr)));
			// consider filtering semijoins on the constraint (e.g., some IN lists may duplicate existing join conditions), and
			// add them separately to opaque constraints, while discarding all other redundant semijoin predicates
		});
	}

	/**
	 * Rewrites every input position inside the expression into the FieldRef or computed expression
	 * stored for that position.
	 */
	private RexNode resolveInputs(RexNode rexNode) {
		return rexNode.accept(new RexShuttle() {
			// leaves input, field-ref or expr
			@Override
			public RexNode visitInputRef(RexInputRef inputRef) {
				return resolveInput(inputRef.getIndex());
			}
		});
	}

	/**
	 * Field mappings take precedence over expressions; returns null if the position is in neither
	 * map.
	 */
	private RexNode resolveInput(int index) {
		RexNode rexNode;
		rexNode = indexToFieldRef.get(index);
		if (rexNode == null)
			rexNode = indexToExpr.get(index);
		return rexNode;
	}

	/**
	 * @param op0 rexNode
	 * @param op1 rexNode
	 * @return true if added, false otherwise
	 */
	private boolean tryAddEqConstraint(RexNode op0, RexNode op1) {
		// Only handles the case where both operands are input references or literals. Input
		// references that resolve to computed expressions, or a comparison of two literals, return
		// false, so the caller records the conjunct as opaque.
		EnumSet<SqlKind> atomicTypes = EnumSet.of(SqlKind.INPUT_REF, SqlKind.LITERAL);
		if (atomicTypes.contains(op0.getKind()) && atomicTypes.contains(op1.getKind())) {
			if (op0.getKind() == SqlKind.INPUT_REF)
				op0 = Preconditions.checkNotNull(resolveInput(((RexInputRef) op0).getIndex()));
			if (op1.getKind() == SqlKind.INPUT_REF)
				op1 = Preconditions.checkNotNull(resolveInput(((RexInputRef) op1).getIndex()));

			if (op0 instanceof FieldRef) {
				FieldRef op0FieldRef = (FieldRef) op0;
				if (op1 instanceof FieldRef) {
					fieldConstraints.addFieldEquality(op0FieldRef, ((FieldRef) op1));
					return true;
				} else if (op1.getKind() == SqlKind.LITERAL) {
					fieldConstraints.addConstantEquality(op0FieldRef, RelUtil.rexLiteralToValue((RexLiteral) op1));
					return true;
				}
			} else if (op0.getKind() == SqlKind.LITERAL) {
				if (op1 instanceof FieldRef) {
					fieldConstraints.addConstantEquality((FieldRef) op1, RelUtil.rexLiteralToValue((RexLiteral) op0));
					return true;
				}
			}
			return false;
		}
		return false;
	}

	//RelShuttle
	@Override
	public RelNode visit(LogicalProject project) {
		// The input is visited first so that the maps describe the input row; a trivial project
		// leaves all maps unchanged.
		project.getInput().accept(this);
		if (NameSensitiveProjectRemoveRule.isTrivial(project))
			return null;

		// build new nameToFR ...
		nameToFieldRef.clear();
		project.getNamedProjects()
				.forEach(namedProj -> {
					RexNode projected = namedProj.left;
					String name = namedProj.right;
					UnaryOperator<RexNode> transformer = this::resolveInputs;
					// A plain reference is resolved here, so the identity transformer prevents
					// resolving it a second time.
					if (projected instanceof RexInputRef) {
						projected = Preconditions.checkNotNull(resolveInput(((RexInputRef) projected).getIndex()));
						transformer = x -> x;
					}
					if (projected instanceof FieldRef) {
						nameToFieldRef.put(name, (FieldRef) projected);
					} else {
						// The placeholder is created before the add, so its field equals the index
						// the expression receives in projExprs; projExprs accumulates across
						// nested projects and is never cleared.
						FieldRef projField = new FieldRef(-1, projExprs.size(), projected.getType());
						projExprs.add(Pair.create(transformer.apply(projected), name));
						nameToFieldRef.put(name, projField);
					}
				});

		// Remaps positions to this project's output: with projects [$2, $0+1], position 0 takes
		// whatever $2 mapped to, and position 1 takes the resolved expression.
		Map<Integer, FieldRef> newIndexToFieldRef = new HashMap<>();
		Map<Integer, RexNode> newIndexToExpr = new HashMap<>();
		for (int i = 0; i < project.getProjects().size(); i++) {
			RexNode expr = project.getProjects().get(i);
			if (expr.getKind() == SqlKind.INPUT_REF) {
				RexInputRef inputRef = (RexInputRef) expr;
				if (indexToFieldRef.containsKey(inputRef.getIndex()))
					newIndexToFieldRef.put(i, indexToFieldRef.get(inputRef.getIndex()));
				else
					newIndexToExpr.put(i, indexToExpr.get(inputRef.getIndex()));
			} else
				newIndexToExpr.put(i, resolveInputs(expr));
		}
		indexToFieldRef = newIndexToFieldRef;
		indexToExpr = newIndexToExpr;

		return null;
	}

	@Override
	public RelNode visit(LogicalFilter filterNode) {
		// The input is visited first so that the condition's positions refer to the input's row.
		filterNode.getInput().accept(this);
		addConstraint(filterNode.getCondition());
		return null;
	}

	@Override
	public RelNode visit(LogicalJoin join) {
		// The right side uses a fresh builder, so its input numbers and positions start at 0 and
		// are shifted afterwards.
		if (join.getJoinType() == JoinRelType.INNER) {
			join.getLeft().accept(this);
			RelNodeToRelQuery rightCqBuilder = new RelNodeToRelQuery(mRelBldCtx);
			join.getRight().accept(rightCqBuilder);
			// Example: if the left side has 2 inputs, the right side's input 0 becomes input 2.
			UnaryOperator<FieldRef> adjustInputs = ConjunctiveQueries.incFieldRefInputBy(inputs.size());
			final int leftProjCount = projExprs.size();
			// Placeholders of right computed columns keep input -1 and move past the left expressions.
			UnaryOperator<FieldRef> adjustNameRefs = fr -> fr.getInput() == -1
					? new FieldRef(-1, fr.getField() + leftProjCount, fr.getType())
					: adjustInputs.apply(fr);
			fieldConstraints.merge(rightCqBuilder.fieldConstraints.build().simpleMap(adjustInputs));

			// TODO: fail if we find name conflicts among the two queries .. maybe?
			int rightInputOffset = 1 +
					Streams.concat(indexToFieldRef.keySet().stream(), indexToExpr.keySet().stream())
							.max(Comparator.naturalOrder()).get();
			// The offset is one past the highest left position, so with left positions 0..4 the
			// right side's position 0 becomes 5; its get() throws if both left maps are empty.
			rightCqBuilder.indexToFieldRef.entrySet().stream()
					.map(Pair.fromMapEntry())
					.map(Pair.liftOverFirst(idx -> idx + rightInputOffset))
					.map(Pair.liftOverSecond(adjustInputs))
					.forEach(Pair.pairBiConsumer(indexToFieldRef::put));

			rightCqBuilder.indexToExpr.entrySet().stream()
					.map(Pair.fromMapEntry())
					.map(Pair.liftOverFirst(idx -> idx + rightInputOffset))
					.map(Pair.liftOverSecond(FieldRef.rexMapFieldRef(adjustInputs)))
					.forEach(Pair.pairBiConsumer(indexToExpr::put));

			// Names already present on the left, including ambiguous null entries, win over the
			// right side's names.
			rightCqBuilder.nameToFieldRef.entrySet().stream()
					.map(Pair.fromMapEntry())
					.filter(p -> !nameToFieldRef.containsKey(p.first))
					.map(Pair.liftOverSecond(adjustNameRefs))
					.forEach(Pair.pairBiConsumer(nameToFieldRef::put));

			// Right computed columns are appended after the left ones, matching the leftProjCount
			// shift applied to placeholders in adjustNameRefs.
			rightCqBuilder.projExprs.stream()
					.map(Pair.liftOverFirst(FieldRef.rexMapFieldRef(adjustInputs)))
					.forEach(projExprs::add);

			inputs.addAll(rightCqBuilder.inputs);

			mInputOffset += rightCqBuilder.mInputOffset;

			// The condition is added last because it indexes the combined row, which only exists
			// once the right positions are merged.
			addConstraint(join.getCondition());
			return null;
		} else {
			// Non-inner joins are not flattened; the whole join becomes a single opaque input.
			return addAsInput(join);
		}
	}

	@Override
	public RelNode visit(TableScan scan) {
		return addAsInput(scan);
	}

	@Override
	public RelNode visit(TableFunctionScan scan) {
		return addAsInput(scan);
	}

	@Override
	public RelNode visit(LogicalValues values) {
		return addAsInput(values);
	}

	@Override
	public RelNode visit(LogicalCorrelate correlate) {
		return addAsInput(correlate);
	}

	@Override
	public RelNode visit(LogicalUnion union) {
		return addAsInput(union);
	}

	@Override
	public RelNode visit(LogicalIntersect intersect) {
		return addAsInput(intersect);
	}

	@Override
	public RelNode visit(LogicalMinus minus) {
		return addAsInput(minus);
	}

	@Override
	public RelNode visit(LogicalAggregate aggregate) {
		return addAsInput(aggregate);
	}

	@Override
	public RelNode visit(LogicalMatch match) {
		return addAsInput(match);
	}

	@Override
	public RelNode visit(LogicalSort sort) {
		return addAsInput(sort);
	}

	@Override
	public RelNode visit(LogicalExchange exchange) {
		return addAsInput(exchange);
	}

	@Override
	public RelNode visit(RelNode other) {
		return addAsInput(other);
	}

	/**
	 * A fresh instance is used for each call because the visitor accumulates state.
	 */
	public static RelQuery wrap(RelBuilderContext theRelBldCtx, RelNode rel) {
		RelNodeToRelQuery aRelNodeToRelQuery = new RelNodeToRelQuery(theRelBldCtx);
		rel.accept(aRelNodeToRelQuery);
		return aRelNodeToRelQuery.buildQuery();
	}
}
