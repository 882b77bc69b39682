/*
 * Holds one validation outcome as an immutable set of values, built through the nested Builder,
 * which can be pre-filled from a Shape and reset for reuse. Equality and hashing treat a blank
 * node as matching any other blank node. Results whose focus node, value node, shape or constraint
 * are blank nodes from different graphs can therefore still compare equal. toRDF hands the work to
 * ValidationResultWriter.
 */
package com.selrobex.drasator.icv.shacl;

import com.selrobex.drasator.icv.shacl.PropertyPaths.PropertyPath;
import com.google.common.base.MoreObjects;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * A concrete representation of a specific violation.
 *
 */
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
     * Set by Builder.invalid() and Builder.unsupported(); when true, the writer adds SHACLEx
     * triples pointing at the constraint.
     */
    private final boolean invalid;
    private final boolean unsupported;

    /**
     * Copies each builder field at construction, so later builder calls, reset included, leave an
     * already built result unchanged.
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
        invalid = theBuilder.invalid;
        unsupported = theBuilder.unsupported;
    }


    public boolean isInvalid() {
        return invalid;
    }

    public boolean isUnsupported() {
        return unsupported;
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

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ValidationResult that = (ValidationResult) obj;
        // The message and the invalid and unsupported flags take no part in equality.
        return Objects.equals(path, that.path) &&
                valuesEqual(focusNode, that.focusNode) &&
                valuesEqual(valueNode, that.valueNode) &&
                valuesEqual(shape, that.shape) &&
                valuesEqual(severity, that.severity) &&
                valuesEqual(constraint, that.constraint) &&
                valuesEqual(component, that.component);
    }

    /**
     * Null matches only null, and a blank node matches any blank node whatever its id; everything
     * else uses equals. For example, focus nodes _:b1 and _:b7 compare equal.
     */
    private boolean valuesEqual(Value v1, Value v2) {
        if (v1 == null) {
            return v2 == null;
        }
        if (v1 instanceof BNode) {
            return v2 instanceof BNode;
        }
        return v1.equals(v2);
    }

    /**
     * Returns <code>null</code> if this value is a BNode.
     */
    private Value valueOrNull(Value value) {
        return value instanceof BNode ? null : value;
    }

    /**
     * Blank nodes are hashed as null, so results that are equal under valuesEqual also share a
     * hash. Severity and component are IRIs and are hashed as they are.
     */
    @Override
    public int hashCode() {
        // switch off BNode comparison
        return Objects.hash(path, valueOrNull(focusNode), valueOrNull(valueNode), valueOrNull(shape), severity, valueOrNull(constraint), component);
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
     * Returns the blank node that names the result; the result's triples go to the consumer.
     */
    public Resource toRDF(Consumer<Statement> consumer) {
        return ValidationResultWriter.writeResult(this, consumer);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Pre-fills shape, message and severity from the shape. When the shape has no severity,
     * SHACL.Violation is used, so a result built this way carries a severity unless severity(null)
     * is called later.
     */
    public static Builder builder(Shape shape) {
        return new Builder()
                .shape(shape.getResource())
                .message(shape.getMessage())
                .severity(MoreObjects.firstNonNull(shape.getSeverity(), SHACL.Violation));
    }

    /**
     * A mutable, chainable collector; every setter overwrites the previous value and returns this.
     * One builder can produce many results if reset is called between them, as
     * ValidationResultReader does.
     */
    public static class Builder {
        private Value focusNode;
        private PropertyPath path;
        private Value valueNode;
        private Resource shape;
        private Literal message;
        private IRI severity;
        private Resource constraint;
        private IRI component;
        private boolean invalid;
        private boolean unsupported;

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

        public Builder invalid() {
            invalid = true;
            return this;
        }

        public Builder unsupported() {
            unsupported = true;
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
         * Returns every field to its initial state, both flags included, so nothing from a
         * previous result leaks into the next.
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
            invalid = false;
            unsupported = false;
            return this;
        }

        public ValidationResult build() {

            return new ValidationResult(this);
        }
    }

}
