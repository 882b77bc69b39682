/*
 * Holds one SHACL validation result as an immutable set of nodes, filled in through the nested
 * Builder, which can be reset and reused for the next result. ValidationResultReader fills a
 * Builder from parsed statements, while toRDF hands a finished result to ValidationResultWriter to
 * emit statements. Equality is loose: blank nodes match any blank node and the message is ignored.
 * So a result read back from serialized statements, whose blank nodes get new labels, can still
 * equal the one that was written. hashCode folds blank nodes to null to keep in line with that
 * rule.
 */
package com.selrobex.drasator.icv.shacl;

import com.google.common.base.MoreObjects;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import java.util.Objects;
import java.util.function.Consumer;

public class ValidationResult {
    private final Value focusNode;
    private final PropertyPath path;
    private final Value valueNode;
    private final Resource shape;
    private final Literal message;
    private final IRI severity;
    private final Resource constraint;
    private final IRI component;

    /**
     * Copies the builder's current field references, so resetting or reusing the builder
     * afterwards does not change results already built.
     */
    private ValidationResult(Builder theBuilder) {
        focusNode = theBuilder.focusNode;
        path = theBuilder.path;
        valueNode = theBuilder.valueNode;
        shape = theBuilder.shape;
        message = theBuilder.message;
        severity = theBuilder.severity;
        constraint = theBuilder.constraint;
        component = theBuilder.component;
    }

    public Value getFocusNode() {
        return focusNode;
    }

    public PropertyPath getPath() {
        return path;
    }

    public Value getValueNode() {
        return valueNode;
    }

    public Resource getShape() {
        return shape;
    }

    public Literal getMessage() {
        return message;
    }

    public IRI getSeverity() {
        return severity;
    }

    public Resource getConstraint() {
        return constraint;
    }

    public IRI getComponent() {
        return component;
    }

    /**
     * All properties other than focusNode and resultPath are optional.
     * <br>
     * Bnode values are not compared by identity; any bnode is considered equal to any other bnode.
     * The message is not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        else if (obj != null && getClass() == obj.getClass()) {
            ValidationResult that = (ValidationResult) obj;
            return Objects.equals(path, that.path) &&
                    valuesEqual(focusNode, that.focusNode) &&
                    valuesEqual(valueNode, that.valueNode) &&
                    valuesEqual(shape, that.shape) &&
                    valuesEqual(severity, that.severity) &&
                    valuesEqual(constraint, that.constraint) &&
                    valuesEqual(component, that.component);
        }
        else {
            return false;
        }
    }

    /**
     * Null matches only null, and a blank node matches any other blank node whatever its label.
     * For example, two results whose focus nodes are _:a and _:b are equal here, but a blank node
     * never equals an IRI or null.
     */
    private boolean valuesEqual(Value v1, Value v2) {
        if (v1 == null) {
            return v2 == null;
        }
        else if (v1 instanceof BNode) {
            return v2 instanceof BNode;
        }
        else {
            return v1.equals(v2);
        }
    }

    /**
     * Replaces a blank node with null for hashing, so every blank node hashes the same and objects
     * that equals treats as equal get the same hash code.
     */
    private Value valueOrNull(Value value) {
        return (value instanceof BNode ? null : value);
    }

    @Override
    public int hashCode() {
        // The message is left out here just as in equals; severity and component are IRIs, so no
        // blank node can reach them and they are hashed directly.
        return Objects.hash(path,
                valueOrNull(focusNode),
                valueOrNull(valueNode),
                valueOrNull(shape),
                severity,
                valueOrNull(constraint),
                component);
    }

    @Override
    public String toString() {
        return "ValidationResult{" +
                "focusNode=" + focusNode +
                ", path=" + path +
                ", valueNode=" + valueNode +
                ", shape=" + shape +
                ", message=" + message +
                ", severity=" + severity +
                ", constraint=" + constraint +
                ", component=" + component +
                '}';
    }

    /**
     * Serialize this result to a {@link Consumer} of statements. The predicates are written by their
     * {@link SHACL.Impl standard}.
     *
     * @param consumer the consumer to receive the generated statements.
     * @return the resource that represents the result.
     */
    public Resource toRDF(Consumer<Statement> consumer) {
        return ValidationResultWriter.writeResult(this, consumer);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts a builder prefilled from the shape's resource and message. When the shape's
     * getSeverity returns null, the severity falls back to sh:Violation.
     */
    public static Builder builder(Shape shape) {
        return new Builder().shape(shape.getResource())
                            .message(shape.getMessage())
                            .severity(MoreObjects.firstNonNull(shape.getSeverity(), SHACL.Violation));
    }


    public static class Builder {
        private Value focusNode;
        private PropertyPath path;
        private Value valueNode;
        private Resource shape;
        private Literal message;
        private IRI severity;
        private Resource constraint;
        private IRI component;

        public Builder focusNode(Value theFocusNode) {
            focusNode = theFocusNode;
            return this;
        }

        public Builder valueNode(Value theValueNode) {
            valueNode = theValueNode;
            return this;
        }

        public Builder shape(Resource theShape) {
            shape = theShape;
            return this;
        }

        public Builder severity(IRI theSeverity) {
            severity = theSeverity;
            return this;
        }

        public Builder message(Literal theMessage) {
            message = theMessage;
            return this;
        }

        public Builder component(IRI theComponent) {
            component = theComponent;
            return this;
        }

        public Builder path(PropertyPath thePath) {
            path = thePath;
            return this;
        }

        public Builder constraint(Resource theConstraint) {
            constraint = theConstraint;
            return this;
        }

        /**
         * Clears every field so one builder can be reused across results without carrying over,
         * for example, a path from a previous result into one that has none.
         */
        public Builder reset() {
            focusNode = null;
            path = null;
            valueNode = null;
            shape = null;
            message = null;
            severity = null;
            constraint = null;
            component = null;
            return this;
        }

        /**
         * Fields that were never set stay null; nothing here checks that a focus node or path is
         * present.
         */
        public ValidationResult build() {
            return new ValidationResult(this);
        }
    }
}
