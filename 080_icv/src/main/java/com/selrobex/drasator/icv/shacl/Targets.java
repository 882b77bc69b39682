package com.selrobex.drasator.icv.shacl;

import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.util.ResourceBuilder;

/**
 * A set of utility methods for creating various {@link Target Targets}.
 *
 */
public class Targets {

    /**
     * A shape target that can be written as RDF
     */
    public interface Target {

        /**
         * Writes this target as one property on the shape resource being built. Each target kind
         * maps to exactly one SHACL predicate.
         */
        void toRDF(ResourceBuilder shape);
    }

    /**
     * Creates an instance of {@link NodeTarget} with the given <code>theTargetNode</code>.
     */
    public static NodeTarget nodeTarget(Value theTargetNode) {
        // The factories only wrap their argument. Nothing is checked, so a null is stored as
        // given.
        return new NodeTarget(theTargetNode);
    }

    /**
     * Creates an instance of {@link ClassTarget} with the given <code>theTargetClass</code>.
     */
    public static ClassTarget classTarget(IRI theTargetClass) {
        return new ClassTarget(theTargetClass);
    }

    /**
     * Creates an instance of {@link SubjectsOfTarget} with the given <code>theProperty</code>.
     */
    public static SubjectsOfTarget subjectsOfTarget(IRI theProperty) {
        return new SubjectsOfTarget(theProperty);
    }

    /**
     * Creates an instance of {@link ObjectsOfTarget} with the given <code>theProperty</code>.
     */
    public static ObjectsOfTarget objectsOfTarget(IRI theProperty) {
        return new ObjectsOfTarget(theProperty);
    }

    /**
     * A target for a given node
     */
    public static class NodeTarget implements Target {

        private final Value targetNode;

        public NodeTarget(Value theTargetNodes) {
            targetNode = theTargetNodes;
        }

        public Value getTargetNode() {
            return targetNode;
        }

        @Override
        public void toRDF(ResourceBuilder shape) {
            // The target node may be any value, a literal included. The other targets take only
            // IRIs.
            shape.addProperty(SHACL.targetNode, targetNode);
        }
    }

    /**
     * A target for the instances of a class
     */
    public static class ClassTarget implements Target {

        private final IRI targetClass;

        public ClassTarget(IRI theTargetClass) {
            targetClass = theTargetClass;
        }

        public IRI getTargetClass() {
            return targetClass;
        }

        @Override
        public void toRDF(ResourceBuilder shape) {
            // Only the class IRI is written. Which nodes are instances of it is not resolved here.
            shape.addProperty(SHACL.targetClass, targetClass);
        }
    }

    /**
     * A target for the subjects of a property
     */
    public static class SubjectsOfTarget implements Target {

        private final IRI property;

        public SubjectsOfTarget(IRI theProperty) {
            property = theProperty;
        }

        public IRI getProperty() {
            return property;
        }

        @Override
        public void toRDF(ResourceBuilder shape) {
            // The property IRI is written, not the subjects it selects.
            shape.addProperty(SHACL.targetSubjectsOf, property);
        }
    }

    /**
     * A target for the objects of a property
     */
    public static class ObjectsOfTarget implements Target {

        private final IRI property;

        public ObjectsOfTarget(IRI theProperty) {
            property = theProperty;
        }

        public IRI getProperty() {
            return property;
        }

        @Override
        public void toRDF(ResourceBuilder shape) {
            // The property IRI is written, not the objects it selects.
            shape.addProperty(SHACL.targetObjectsOf, property);
        }
    }
}
