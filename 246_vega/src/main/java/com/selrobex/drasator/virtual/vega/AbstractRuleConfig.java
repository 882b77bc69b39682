/*
 * Immutable base for Calcite rule configurations that holds the three values every RelRule.Config
 * carries: builder factory, description and operand transform. Each with... method returns this
 * when the requested value equals the current one. Otherwise it asks the subclass's with method
 * for a new config, so an instance is never changed in place.
 */
package com.selrobex.drasator.virtual.vega;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.tools.RelBuilderFactory;

public abstract class AbstractRuleConfig implements RelRule.Config {

	public AbstractRuleConfig() {
		// The builder factory is Calcite's default one, the logical builder. Description and operand
		// transform start as null.
		mRelBuilderFactory = RelFactories.LOGICAL_BUILDER;
		mDescription = null;
		mOperandTransform = null;
	}

	protected final RelBuilderFactory mRelBuilderFactory;
	protected final String mDescription;
	protected final RelRule.OperandTransform mOperandTransform;

	/**
	 * Stores the given values as they are; no argument is checked for null.
	 */
	public AbstractRuleConfig(RelBuilderFactory relBuilderFactory, String description, RelRule.OperandTransform operandSupplier) {
		mRelBuilderFactory = relBuilderFactory;
		mDescription = description;
		mOperandTransform = operandSupplier;
	}

	/**
	 * Subclasses build a new config of their own type from the three values, and every with...
	 * method below relies on it.
	 */
	public abstract RelRule.Config with(RelBuilderFactory relBuilderFactory, String description, RelRule.OperandTransform operandSupplier);

	@Nullable
	@Override
	public String description() {
		return mDescription;
	}

	@Override
	public RelRule.Config withDescription(@org.checkerframework.checker.nullness.qual.Nullable String description) {
		return Objects.equals(description, mDescription) ? this :
			with(mRelBuilderFactory, description, mOperandTransform);
	}

	@Override
	public RelBuilderFactory relBuilderFactory() {
		return mRelBuilderFactory;
	}

	@Override
	public RelRule.Config
	withRelBuilderFactory(RelBuilderFactory factory) {
		// The factory is compared by identity, while description and operand transform are
		// compared with Objects.equals.
		return mRelBuilderFactory == factory ? this :
			with(factory, mDescription, mOperandTransform);
	}

	@Override
	public RelRule.OperandTransform
	operandSupplier() {
		return mOperandTransform;
	}

	@Override
	public RelRule.Config
	withOperandSupplier(RelRule.OperandTransform transform) {
		return Objects.equals(transform, mOperandTransform) ? this :
			with(mRelBuilderFactory, mDescription, transform);
	}
}
