/*
 * Flattens a Calcite relational plan into a conjunctive query. While walking the tree it collects
 * the leaf inputs and splits filter and inner-join conditions into field equalities,
 * field-to-constant equalities and other constraints. It also records computed projection
 * expressions. Projects, filters and inner joins are taken apart, and every other node kind is
 * kept whole as an opaque input. Three maps say what each output column of the node just visited
 * stands for, and each visit updates them in place. buildQuery reads the gathered state once the
 * walk has finished, which is what wrap does.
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
import org.apache.calcite.rel.logical.LogicalCalc;
import org.apache.calcite.rel.logical.LogicalCorrelate;
import org.apache.calcite.rel.logical.LogicalExchange;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalIntersect;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.logical.LogicalMatch;
import org.apache.calcite.rel.logical.LogicalMinus;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rel.logical.LogicalTableModify;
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

public class RelNodeToRelQuery implements RelShuttle {
    private final RelBuilderContext mRelBldCtx;

    private final RexBuilder mRexBld;

    /**
     * Leaf relations in the order they were met; a FieldRef's input number is its position in this
     * list.
     */
    private final List<RelNode> inputs = new ArrayList<>();
    private final FieldConstraints.Builder fieldConstraints = new FieldConstraints.Builder();

    /**
     * Maps each output column index of the node last visited to the input field it passes through
     * unchanged; resolveInput checks this map before indexToExpr.
     */
    private Map<Integer, FieldRef> indexToFieldRef = new HashMap<>();
    /**
     * Output column index to the expression of a computed column, with its input references
     * already replaced by fields.
     */
    private Map<Integer, RexNode> indexToExpr = new HashMap<>();
    /**
     * Column name to field. A null value marks a name shared by two opaque-input fields, so
     * lookups of it fail. Placeholders with input -1 point by position into projExprs.
     */
    private Map<String, FieldRef> nameToFieldRef = new HashMap<>();

    /**
     * Computed projection expressions written in terms of input fields, paired with their column
     * names; handed to the query built by buildQuery.
     */
    private List<Pair<RexNode, String>> projExprs = new ArrayList<>();

    /**
     * Running total of the field counts of inputs added so far, so that addAsInput places each new
     * field's column index after all earlier ones.
     */
    private int mInputOffset = 0;


    public RelNodeToRelQuery(RelBuilderContext theRelBldCtx) {
        mRelBldCtx = theRelBldCtx;
        mRexBld = theRelBldCtx.mRelBuilder.getRexBuilder();
    }


    /**
     * Builds the query, with no variable bindings, from the state gathered so far; call it only
     * after the plan has been visited.
     */
    public RelQuery buildQuery() {
        return new ConjunctiveQuery(mRelBldCtx, ImmutableMap.of(), inputs,
                                    fieldConstraints.build(), projExprs, ImmutableSet.of());
    }


    /**
     * Registers node as one opaque input: its fields get input number inputs.size() and column
     * indexes shifted by mInputOffset. For example, if a 3-field scan is the first input, its
     * fields map to indexes 0 to 2 with input 0, and mInputOffset becomes 3.
     */
    private RelNode addAsInput(RelNode node) {
        node.getRowType().getFieldList().forEach(f -> {
            FieldRef fr = FieldRef.of(inputs.size(), f);
            indexToFieldRef.put(f.getIndex() + mInputOffset, fr);
            // set to null (now a conflict) if there was already another one set
            if (nameToFieldRef.containsKey(f.getName())) {
                nameToFieldRef.put(f.getName(), null);
            } else {
                nameToFieldRef.put(f.getName(), fr);
            }
        });

        // The input number used in the loop is the list size before this add, so the add must come
        // after the loop.
        inputs.add(node);

        mInputOffset += node.getRowType().getFieldCount();

        return null;
    }


    /**
     * Only the last name component is looked up: an exact match first, then, if the parser config
     * is case-insensitive, the first key that matches ignoring case. The keys come from a HashMap,
     * so when several keys match that way, which one is chosen is not fixed. Ambiguous names map
     * to null and also end in the exception.
     */
    public FieldRef resolveField(List<String> qualifiedFieldName) {
        String fieldName = Util.last(qualifiedFieldName);
        // TODO: be able to resolve qualified field names
        FieldRef fr = nameToFieldRef.get(fieldName);

        if ((fr == null) && !mRelBldCtx.getConfig().getParserConfig().caseSensitive()) {
            SqlNameMatcher nameMatcher = SqlNameMatchers.withCaseSensitive(false);
            fr = nameToFieldRef.keySet().stream()
                    .filter(entry -> nameMatcher.matches(entry, fieldName))
                    .findFirst()
                    .map(nameToFieldRef::get)
                    .orElse(null);
        }

        if (fr == null) {
            throw new IllegalArgumentException("field [" + Joiner.on(".").join(qualifiedFieldName) + "] not found");
        }

        return fr;
    }


    private void addConstraint(RexNode constraint) {
        // Converting to CNF and then splitting on AND lets each conjunct be handled on its own;
        // for example a = 1 AND b = c gives two conjuncts, and both become equalities.
        List<RexNode> conjuncts = RelOptUtil.conjunctions(RexUtil.toCnf(mRexBld, constraint));

        conjuncts.forEach(filterExpr -> {
            filterExpr = mRelBldCtx.simplify(filterExpr);

            // Only EQUALS calls are tried as equalities; anything tryAddEqConstraint rejects falls
            // through to a general constraint.
            if (filterExpr.getKind() == SqlKind.EQUALS) {
                List<RexNode> operands = ((RexCall) filterExpr).getOperands();

                if (tryAddEqConstraint(operands.get(0), operands.get(1))) {
                    return;
                }
            }

            // The conjunct is rewritten in terms of input fields before it is stored; if
            // addConstraint returns false, checkState throws IllegalStateException and the build
            // stops.
            Preconditions.checkState(
                    fieldConstraints.addConstraint(mRelBldCtx,
                                                   resolveInputs(filterExpr)));
        });
    }


    private RexNode resolveInputs(RexNode rexNode) {
        return rexNode.accept(new RexShuttle() {
            @Override
            public RexNode visitInputRef(RexInputRef inputRef) {
                return resolveInput(inputRef.getIndex());
            }
        });
    }


    /**
     * A field mapping wins over an expression mapping; the result is null when the index is in
     * neither map.
     */
    private RexNode resolveInput(int index) {
        RexNode rexNode = indexToFieldRef.get(index);

        if (rexNode == null) {
            rexNode = indexToExpr.get(index);
        }

        return rexNode;
    }


    /**
     * Returns true only when the equality was recorded: field = field becomes a field equality,
     * and field = literal in either order becomes a constant equality. Literal = literal, or a
     * column that resolves to a computed expression, returns false, so the caller stores the
     * conjunct as a general constraint. An input reference with no mapping throws
     * NullPointerException through checkNotNull.
     */
    private boolean tryAddEqConstraint(RexNode op0, RexNode op1) {
        EnumSet<SqlKind> atomicTypes = EnumSet.of(SqlKind.INPUT_REF, SqlKind.LITERAL);

        if (!atomicTypes.contains(op0.getKind()) || !atomicTypes.contains(op1.getKind())) {
            return false;
        }

        if (op0.getKind() == SqlKind.INPUT_REF) {
            op0 = Preconditions.checkNotNull(resolveInput(((RexInputRef) op0).getIndex()));
        }
        if (op1.getKind() == SqlKind.INPUT_REF) {
            op1 = Preconditions.checkNotNull(resolveInput(((RexInputRef) op1).getIndex()));
        }

        if (op0 instanceof FieldRef) {
            FieldRef op0FieldRef = (FieldRef) op0;
            if (op1 instanceof FieldRef) {
                fieldConstraints.addFieldEquality(op0FieldRef, (FieldRef) op1);
                return true;
            } else if (op1.getKind() == SqlKind.LITERAL) {
                fieldConstraints.addConstantEquality(op0FieldRef,
                                                     RexLiteralToValue.rexLiteralToValue((RexLiteral) op1));
                return true;
            }
        } else if (op0.getKind() == SqlKind.LITERAL) {
            if (op1 instanceof FieldRef) {
                fieldConstraints.addConstantEquality((FieldRef) op1,
                                                     RexLiteralToValue.rexLiteralToValue((RexLiteral) op0));
                return true;
            }
        }

        return false;
    }


    @Override
    public RelNode visit(LogicalProject project) {
        project.getInput().accept(this);

        if (NameSensitiveProjectRemoveRule.isTrivial(project)) {
            return null;
        }

        nameToFieldRef.clear();

        project.getNamedProjects().forEach(namedProj -> {
            RexNode expr = namedProj.left;
            String name = namedProj.right;

            // A plain input reference is resolved right away, so its transformer becomes the
            // identity; any other expression has its references resolved when it is stored.
            UnaryOperator<RexNode> transformer = this::resolveInputs;

            if (expr instanceof RexInputRef) {
                expr = Preconditions.checkNotNull(resolveInput(((RexInputRef) expr).getIndex()));
                transformer = x -> x;
            }

            if (expr instanceof FieldRef) {
                nameToFieldRef.put(name, (FieldRef) expr);
            } else {
                FieldRef projField = new FieldRef(-1, projExprs.size(), expr.getType());
                projExprs.add(Pair.create(transformer.apply(expr), name));
                nameToFieldRef.put(name, projField);
            }
        });


        // Rebuilds the index maps for the project's output from the old maps, which is why the
        // swap comes after the loop. For example, projecting [$1, $0 + 1] over fields a, b gives
        // index 0 -> field b and index 1 -> expression a + 1.
        Map<Integer, FieldRef> newIndexToFieldRef = new HashMap<>();
        Map<Integer, RexNode> newIndexToExpr = new HashMap<>();

        for (int i = 0; i < project.getProjects().size(); i++) {
            RexNode expr = project.getProjects().get(i);
            if (expr.getKind() == SqlKind.INPUT_REF) {
                RexInputRef inputRef = (RexInputRef) expr;
                if (indexToFieldRef.containsKey(inputRef.getIndex())) {
                    newIndexToFieldRef.put(i, indexToFieldRef.get(inputRef.getIndex()));
                } else {
                    newIndexToExpr.put(i, indexToExpr.get(inputRef.getIndex()));
                }
            } else {
                newIndexToExpr.put(i, resolveInputs(expr));
            }
        }


        indexToFieldRef = newIndexToFieldRef;
        indexToExpr = newIndexToExpr;

        return null;
    }


    @Override
    public RelNode visit(LogicalFilter filterNode) {
        filterNode.getInput().accept(this);

        addConstraint(filterNode.getCondition());

        return null;
    }


    @Override
    public RelNode visit(LogicalJoin join) {
        if (join.getJoinType() != JoinRelType.INNER) {
            return addAsInput(join);
        }

        join.getLeft().accept(this);
        RelNodeToRelQuery rightCqBuilder = new RelNodeToRelQuery(mRelBldCtx);
        join.getRight().accept(rightCqBuilder);

        // Created before the right inputs are appended, so the shift equals the number of left
        // inputs.
        UnaryOperator<FieldRef> adjustInputs = ConjunctiveQueries.incFieldRefInputBy(inputs.size());
        final int leftProjCount = projExprs.size();

        fieldConstraints.merge(mRelBldCtx,
                               rightCqBuilder.fieldConstraints.build()
                                       .simpleMap(adjustInputs));

        // Right columns start one past the highest left column index; for example, left indexes 0
        // and 1 give an offset of 2, so right column 0 becomes 2. The left side must expose at
        // least one column, or get() throws.
        int rightInputOffset = 1 + Streams.concat(indexToFieldRef.keySet().stream(),
                                                  indexToExpr.keySet().stream())
                .max(Comparator.naturalOrder())
                .get();

        rightCqBuilder.indexToFieldRef.entrySet()
                .stream()
                .map(Pair.fromMapEntry())
                .map(Pair.liftOverFirst(idx -> idx + rightInputOffset))
                .map(Pair.liftOverSecond(adjustInputs))
                .forEach(Pair.pairBiConsumer(indexToFieldRef::put));

        rightCqBuilder.indexToExpr.entrySet()
                .stream()
                .map(Pair.fromMapEntry())
                .map(Pair.liftOverFirst(idx -> idx + rightInputOffset))
                .map(Pair.liftOverSecond(FieldRef.rexMapFieldRef(adjustInputs)))
                .forEach(Pair.pairBiConsumer(indexToExpr::put));

        // A name already present on the left keeps its left mapping, so the left side wins on
        // duplicate names.
        rightCqBuilder.nameToFieldRef.entrySet()
                .stream()
                .map(Pair.fromMapEntry())
                .filter(p -> !nameToFieldRef.containsKey(p.first))
                // Placeholders of right computed columns keep input -1 and move past the left
                // expressions, since the right projExprs are appended after them below.
                .map(Pair.liftOverSecond(fr -> fr.getInput() == -1
                        ? new FieldRef(-1, fr.getField() + leftProjCount, fr.getType())
                        : adjustInputs.apply(fr)))
                .forEach(Pair.pairBiConsumer(nameToFieldRef::put));

        // Right expressions are appended after the left ones, matching the placeholder shift
        // applied to right names above.
        rightCqBuilder.projExprs.stream()
                .map(Pair.liftOverFirst(FieldRef.rexMapFieldRef(adjustInputs)))
                .forEach(projExprs::add);


        inputs.addAll(rightCqBuilder.inputs);
        mInputOffset += rightCqBuilder.mInputOffset;

        // The condition indexes the left columns followed by the right ones, so it can only be
        // added after the right maps are merged. For example, joining a 2-field left scan with a
        // right scan, $1 = $3 becomes an equality of field 1 of input 0 and field 1 of input 1.
        addConstraint(join.getCondition());

        return null;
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
    public RelNode visit(LogicalTableModify modify) {
        return addAsInput(modify);
    }


    @Override
    public RelNode visit(LogicalCalc calc) {
        return addAsInput(calc);
    }


    @Override
    public RelNode visit(RelNode other) {
        return addAsInput(other);
    }


    /**
     * Entry point: visits rel with a fresh builder and returns the query built from what it
     * gathered.
     */
    public static RelQuery wrap(RelBuilderContext theRelBldCtx, RelNode rel) {
        RelNodeToRelQuery relNodeToRelQuery = new RelNodeToRelQuery(theRelBldCtx);
        rel.accept(relNodeToRelQuery);
        return relNodeToRelQuery.buildQuery();
    }
}
