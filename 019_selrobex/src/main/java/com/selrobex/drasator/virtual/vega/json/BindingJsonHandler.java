/*
 * Walks a parsed JSON document against a tree of path binding specs and turns matched scalar
 * values into variable bindings on a PathBinder. For a nested object or array it looks up the
 * matching child spec; with no match it returns null, otherwise it returns the child binder paired
 * with the handler for that level. Wildcard objects and arrays get anonymous handlers that open a
 * fresh nested binder for each field or element. Before descending, the variables bound below are
 * marked satisfied in the current dependency graph, while the child keeps a copy taken beforehand.
 */
package com.selrobex.drasator.virtual.vega.json;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.drasator.stark.Value;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.drasator.stark.Values.literal;

public class BindingJsonHandler implements JsonHandler<PathBinder> {
    private static final Logger LOGGER = LoggerFactory.getLogger(BindingJsonHandler.class);

    @Override
    public Pair<PathBinder, JsonHandler<PathBinder>> handleObject(PathBinder state, String fieldName) {
        // An object field matches only an Object child with the same name, and a match without
        // children binds nothing, so null is returned.
        PathBindingSpec node = state.spec().getChild(new PathElement(PathElement.Type.Object, fieldName));
        if (node == null || !node.hasChildren()) {
            return null;
        }
        final PathBindingSpec wildcardChild = node.getChild(PathElement.WILDCARD);
        final PathBindingSpec keyChild = node.getChild(PathElement.KEY);

        // With no wildcard, or a wildcard over scalars that handleValue binds instead, the object
        // is entered as one plain child sharing the current graph.
        if (wildcardChild == null || wildcardChild.getChild(PathElement.ARRAY_ELEMENT_LITERAL) != null) {
            return Pair.create(
                state.forChild(node, state.getVarDeps()),
                new BindingJsonHandler()
            );
        }
        // To record which vars will be resolved at the next level of nesting:
        final VarDepGraph childDeps = state.getVarDeps().copy();
        // The callbacks are no-ops, and this runs only after childDeps was copied, so the child
        // level still sees these variables as unresolved.
        final Consumer<Integer> satisfy = v -> state.getVarDeps().satisfyVarDeps(v, (x,y) -> {}, x -> {});
        wildcardChild.getBoundVars().forEach(satisfy);
        if (keyChild != null) {
            satisfy.accept(keyChild.getVar());
        }

        // Each field of the wildcard object becomes its own nested binder with a fresh copy of
        // childDeps, e.g. field "a" binds the key variable to the literal "a".
        return Pair.create(
            state.forChild(wildcardChild, childDeps),
            new BindingJsonHandler() {
                @Override
                public Pair<PathBinder, JsonHandler<PathBinder>> handleObject(PathBinder state, String fieldName) {
                    PathBinder newState = state.forNestedChild(wildcardChild, childDeps.copy());
                    if (keyChild != null) {
                        newState.handleValue(keyChild.getVar(), ValueOrError.General.of(literal(fieldName)));
                    }
                    return Pair.create(newState, new BindingJsonHandler());
                }
            }
        );
    }

    @Override
    public Pair<PathBinder, JsonHandler<PathBinder>> handleArray(PathBinder state, String fieldName) {
        PathBindingSpec node = state.spec().getChild(new PathElement(PathElement.Type.Array, fieldName));
        if (node == null) {
            return null;
        }
        // To record which vars will be resolved at the next level of nesting:
        final VarDepGraph childDeps = state.getVarDeps().copy();
        node.getBoundVars().forEach(v -> state.getVarDeps().satisfyVarDeps(v, (x,y) -> {}, x -> {}));

        // Evaluated once per array element, so each object or scalar element gets its own nested
        // binder and graph copy.
        Supplier<PathBinder> newChildState = () -> state.forNestedChild(node, childDeps.copy());
        return Pair.create(
            state.forChild(node, childDeps),
            new BindingJsonHandler() {
                @Override
                public Pair<PathBinder, JsonHandler<PathBinder>> handleObject(PathBinder state, String fieldName) {
                    return super.handleObject(newChildState.get(), fieldName);
                }

                @Override
                public void handleValue(PathBinder state, String fieldName, JsonToken t, JsonParser parser) {
                    super.handleValue(newChildState.get(), fieldName, t, parser);
                }
            }
        );
    }

    @Override
    public void finish(PathBinder state) {
        state.finish();
    }

    @Override
    public void handleValue(PathBinder state, String fieldName, JsonToken t, JsonParser parser) {
        // A scalar binds directly only when a Literal child of that name has a variable; otherwise
        // KEY and WILDCARD children of the current spec describe a map whose fields are entries.
        PathBindingSpec node = state.spec().getChild(new PathElement(PathElement.Type.Literal, fieldName));
        if (node == null || node.getVar() == null) {
            final VarDepGraph elementVarDeps = state.getVarDeps().copy();
            final PathBindingSpec keyChild = state.spec().getChild(PathElement.KEY);
            final PathBindingSpec valueChild = state.spec().getChild(PathElement.WILDCARD);
            if (keyChild != null) {
                checkNotNull(keyChild.getVar(), "Key path must bind a variable");
            }
            // The wildcard itself must bind nothing, and its array-element literal child must bind
            // the value variable.
            if (valueChild != null) {
                checkArgument(valueChild.getVar() == null, "Wildcard literal must not bind a variable");
                checkArgument(valueChild.hasChildren(), "Wildcard literal must have a child element");
                final PathBindingSpec literal = valueChild.getChild(PathElement.ARRAY_ELEMENT_LITERAL);
                checkNotNull(literal.getVar(), "Wildcard literal must bind a variable");
            }

            // Each wildcard field is bound as its own nested element: the key and, unless null, the value
            if (valueChild != null) {
                // The element reuses the current spec, and key and value go through child binders
                // sharing elementVarDeps.
                final PathBinder elementState = state.forNestedChild(state.spec(), elementVarDeps);
                if (keyChild != null) {
                    elementState.forChild(keyChild, elementVarDeps).handleValue(keyChild.getVar(), ValueOrError.General.of(literal(fieldName)));
                }
                // A JSON null still binds the key, e.g. {"a": null} yields an element holding only
                // "a".
                if (t != JsonToken.VALUE_NULL) {
                    final PathBindingSpec literal = valueChild.getChild(PathElement.ARRAY_ELEMENT_LITERAL);
                    elementState.forChild(literal, elementVarDeps).handleValue(literal.getVar(), ValueOrError.General.of(toValue(t, parser)));
                }
            }
            return;
        } else if (node.getVar() != null && t != JsonToken.VALUE_NULL) {
            state.handleValue(node.getVar(), ValueOrError.General.of(toValue(t, parser)));
        }
    }

    /**
     * Booleans, strings, floats as BigDecimal and integers as BigInteger become literals; any
     * other token throws with the parser's line, and read errors are rethrown unchecked.
     */
    private static Value toValue(JsonToken t, JsonParser parser) {
        try {
            switch (t) {
                case VALUE_FALSE:
                case VALUE_TRUE:
                    return literal(parser.getBooleanValue());
                case VALUE_STRING:
                    return literal(parser.getValueAsString());
                case VALUE_NUMBER_FLOAT:
                    return literal(parser.getDecimalValue());
                case VALUE_NUMBER_INT:
                    return literal(parser.getBigIntegerValue());
                default:
                    throw new IllegalArgumentException("Unexpected JSON token at line " + parser.getCurrentLocation().getLineNr() + ": " + t);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
