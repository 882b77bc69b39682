/*
 * A planner rule that removes a Project sitting directly on an input when it changes nothing,
 * checking output names as well as order and types. matches accepts two cases: a trivial project,
 * or a same-width permutation whose output names equal the names of the fields they reference.
 * onMatch replaces a trivial project by its input; for a permutation it only rewrites when the
 * input is itself a permuting Project, composing both onto the inner input and keeping the outer
 * names. In any other matched case onMatch registers no transformation.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptRuleOperand;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.Litmus;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.Permutation;

/**
 * <p>A variation of {@link org.apache.calcite.rel.rules.ProjectRemoveRule ProjectRemoveRule} that compares both
 * project type <b>AND</b> names when removing a project node.</p>
 * <p>
 * Trivial means projecting the input fields in their original order with identical types and names.
 * In this case, we can simply remove the project.
 */
public class NameSensitiveProjectRemoveRule
		extends RelOptRule {
	/**
	 * The singleton.
	 */
	public static final NameSensitiveProjectRemoveRule INSTANCE = new NameSensitiveProjectRemoveRule();

	//~ Constructors -----------------------------------------------------------

	/**
	 * Creates a NameSensitiveProjectRemoveRule.
	 */
	private NameSensitiveProjectRemoveRule() {
		// The operand tree gives call.rel(0) as the Project and call.rel(1) as its direct input,
		// which both matches and onMatch rely on.
		super(
				operand(Project.class,
				        operand(RelNode.class,
				                any()), new RelOptRuleOperand[0]));
	}

	//~ Methods ----------------------------------------------------------------

	@Override
	public boolean matches(RelOptRuleCall call) {
		final Project p = call.rel(0);
		final RelNode child = call.rel(1);

		if (isTrivial(p)) {
			return true;
		} else if (p.getProjects().size() == child.getRowType().getFieldCount()) {
			final Permutation aPermutation = p.getPermutation();
			// The cast below relies on this non-null permutation, which Calcite only returns when
			// each expression is an input reference. Example: input fields (a, b) with [$1 AS b,
			// $0 AS a] matches, while [$1 AS x, $0 AS a] fails because x differs from b.
			if (aPermutation != null) {
				for (Pair<RexNode, String> aProj : p.getNamedProjects()) {
					final RexInputRef input = (RexInputRef) aProj.left;
					if (!child.getRowType()
					          .getFieldList()
					          .get(input.getIndex())
					          .getName()
					          .equals(aProj.right)) {
						return false;
					}
				}

				return true;
			}
		}
		return false;
	}

	public void onMatch(RelOptRuleCall call) {
		final Project project = call.rel(0);
		final RelNode child = call.rel(1);

		if (isTrivial(project)) {
			call.transformTo(child);
		} else if (child instanceof Project) {
			final Permutation aChildPerm = ((Project) child).getPermutation();
			if (aChildPerm != null) {
				project.getPermutation().product(aChildPerm);
				final RelBuilder relBuilder = call.builder();
				// The composed permutation selects fields straight from the inner input, and the
				// outer project's field names are reapplied so the output row type keeps its
				// names.
				relBuilder.push(((Project) child).getInput())
				          .project(relBuilder.fields(project.getPermutation().product(aChildPerm)),
				                   project.getRowType().getFieldNames());
				call.transformTo(relBuilder.build());
			}
		}

	}

	/**
	 * Checks position by position that expression i is a reference to input i with the same type
	 * and name. With Litmus.IGNORE each failure returns false instead of throwing. Example: input
	 * (id INTEGER, name VARCHAR) with [$0 AS id, $1 AS name] passes, while [$0 AS id, $1 AS label]
	 * fails on the name.
	 */
	public static boolean containIdentity(
			List<Pair<RexNode, String>> exprs,
			RelDataType rowType, Litmus litmus) {
		final List<RelDataTypeField> fields = rowType.getFieldList();
		// Extra expressions beyond the input width pass this check; isTrivial adds the exact size
		// match.
		if (exprs.size() < fields.size()) {
			return litmus.fail("exprs/rowType length mismatch");
		}
		for (int i = 0; i < fields.size(); i++) {
			if (!(exprs.get(i).left instanceof RexInputRef)) {
				return litmus.fail("expr[{}] is not a RexInputRef", i);
			}
			RexInputRef inputRef =
					(RexInputRef) exprs.get(i).left;
			if (inputRef.getIndex() != i) {
				return litmus.fail("expr[{}] has ordinal {}", i,
				                   inputRef.getIndex());
			}
			if (!RelOptUtil.eq("type1",
			                   exprs.get(i).left.getType(),
			                   "type2", fields.get(i).getType(), litmus)) {
				return litmus.fail(null);
			}
			if (!exprs.get(i).right.equals(fields.get(i).getName())) {
				return litmus.fail(null);
			}

		}
		return litmus.succeed();
	}

	/**
	 * The size check comes first, so a project that adds or drops columns is never trivial, even
	 * when its leading expressions form an identity.
	 */
	public static boolean isTrivial(Project project) {
		return project.getProjects().size() == project.getInput().getRowType().getFieldCount() &&
		       containIdentity(project.getNamedProjects(),
		                       project.getInput().getRowType(), Litmus.IGNORE);
	}
}
