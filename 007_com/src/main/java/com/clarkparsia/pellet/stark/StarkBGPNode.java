/*
 * Holds one term of a graph pattern: either a query variable, kept by name, or a concrete Stark
 * value. Nodes are built only through createVar, which leaves value null, or createValue, which
 * leaves var null, and hasValue tells the two kinds apart. Equality and hashing cover both fields,
 * so a variable node never equals a value node.
 */
package com.clarkparsia.pellet.stark;

import com.selrobex.common.hash.HashCodeUtil;
import com.google.common.base.Objects;
import com.drasator.stark.Value;

public class StarkBGPNode {
	private final String var;

	private final Value value;

	private StarkBGPNode(final String var, final Value value) {
		this.var = var;
		this.value = value;
	}

	public static StarkBGPNode createVar(final String var) {
		return new StarkBGPNode(var, null);
	}

	public static StarkBGPNode createValue(final Value value) {
		return new StarkBGPNode(null, value);
	}

	public boolean hasValue() {
		return value != null;
	}

	public String getVarName() {
		return var;
	}

	public Value getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		int hashCode = 23;
		// Folds var and then value into the seed 23, so the hash agrees with equals, which
		// compares the same two fields.
		hashCode = HashCodeUtil.hash(hashCode, var);
		hashCode = HashCodeUtil.hash(hashCode, value);
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (obj instanceof StarkBGPNode) {
			StarkBGPNode other = (StarkBGPNode) obj;
			// Guava's Objects.equal treats two nulls as equal, so two variables compare by name
			// alone and two values by value alone.
			return Objects.equal(var, other.var) &&
					Objects.equal(value, other.value);
		}
		return false;
	}

	@Override
	public String toString() {
		// Variables print in query style, so createVar("x") prints "?x".
		return var != null ? "?" + var : value.toString();
	}
}
