/*
 * Classifies a plan as SIMPLE, GENERAL or a custom profile by walking it with a cancellable
 * visitor. A node type outside SIMPLE_OPERATORS, or a scope holding more than one node, gives
 * GENERAL. A hint node near the top that turns "optimizer."-prefixed keys off gives a custom
 * profile listing those names. Each finding cancels the walk, so the first finding decides the
 * profile. getPlanProfile also raises SIMPLE to GENERAL when the connection has query rewritings.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.db.ConnectableConnection;

import com.selrobex.drasator.plan.CancellablePlanNodeVisitor;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.ScopeNode;

import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableObject;

import static com.selrobex.drasator.plan.PlanNodeType.*;

public class PlanProfileChecker {

	/**
	 * Node types that keep the SIMPLE profile: scans, binds, empty and singleton nodes, ordering,
	 * slicing, projection, describe and the update commands.
	 */
	private static final EnumSet<PlanNodeType> SIMPLE_OPERATORS = EnumSet.of(
			Scan,
			Bind,
			Empty,
			Singleton,
			Order,
			Slice,
			Reduced,
			Projection,
			Describe,
			// UpdatePlanNode (most commands)
			Add, 
			Clear,
			Copy,
			Create,
			DeleteData,
			InsertData,
			Load,
			Modify, 
			Move,
			Update
	);

	public static PlanProfile getProfile(final PlanNode theRoot) {
		final MutableObject<PlanProfile> profile = new MutableObject<>(PlanProfile.SIMPLE);
		theRoot.accept(new CancellablePlanNodeVisitor() {
			// Counts scope nodes visited so far and is never decremented, so hints are only read
			// until a second scope has been entered.
			private int mLevel = 0;

			@Override
			protected void defaultVisit(PlanNode theNode) {
				if (!SIMPLE_OPERATORS.contains(theNode.getType())) {
					profile.setValue(PlanProfile.GENERAL);
					cancel();
				}
				else {
					super.defaultVisit(theNode);
				}
			}

			@Override
			public void visit(HintNode theNode) {
				if (mLevel <= 1) {
					// Keys match the prefix case-insensitively and the value must equal "off"
					// after lowercasing; the key is trimmed before the prefix is cut off. Example:
					// "optimizer.Join" = "OFF" disables "join".
					Set<String> disabled = theNode.hints().entrySet().stream()
							.filter(e -> e.getKey().toString().toLowerCase().startsWith("optimizer."))
							.filter(e -> e.getValue().toString().toLowerCase().equals("off"))
							.map(e -> e.getKey().toString().trim().substring("optimizer.".length()).toLowerCase())
							.collect(Collectors.toSet());
					if (!disabled.isEmpty()) {
						profile.setValue(PlanProfile.custom(disabled));
						cancel();
					}
				}
				super.visit(theNode);
			}

			@Override
			public void visit(ScopeNode theNode) {
				mLevel++;
				// A scope with more than one node cannot be treated as simple.
				if (theNode.getAllNodes().size() > 1) {
					profile.setValue(PlanProfile.GENERAL);
					cancel();
				}
				else {
					super.visit(theNode);
				}
			}
		});
		return profile.getValue();
	}


    /**
     * Returns an applicable plan profile for the given plan and connection: a connection with query rewritings
     * needs the general profile.
     */
    public static PlanProfile getPlanProfile(PlanNode theRoot, ConnectableConnection theConnection) {
        PlanProfile aProfile = getProfile(theRoot);
        // Query rewritings on the connection raise only the SIMPLE result to GENERAL; GENERAL and
        // custom profiles pass through unchanged.
        return (aProfile == PlanProfile.SIMPLE && !theConnection.getQueryRewritings().isEmpty()) ? PlanProfile.GENERAL : aProfile;
    }
}
