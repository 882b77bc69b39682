package com.selrobex.drasator.icv.shacl;

import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.util.ResourceBuilder;

/**
 * Utility class for creating different targets, as defined in {@link SHACL.Impl}. Provide static factory methods to create differing
 * target types.
 */
public class Targets {

    /**
     * Each target serializes to exactly one property on the shape resource. Its value is fixed at
     * construction and cannot change afterwards.
     */
    public interface Target {

        /**
         * "Serialize" the target to a provided {@link ResourceBuilder}
         */
        void toRDF(ResourceBuilder theResource);
    }

    /**
     * Create a new {@link NodeTarget} with the specified {@code theTargetNode}
     */
    public static NodeTarget nodeTarget(Value theTargetNode) {
        return new NodeTarget(theTargetNode);
    }

    /**
     * Create a new {@link ClassTarget} with the specified {@code theTargetClass}
     */
    public static ClassTarget classTarget(IRI theTargetClass) {
        return new ClassTarget(theTargetClass);
    }

    /**
     * Create a new {@link SubjectsOfTarget} with the specified {@code theProperty}
     */
    public static SubjectsOfTarget subjectsOfTarget(IRI theProperty) {
        return new SubjectsOfTarget(theProperty);
    }

    /**
     * Create a new {@link ObjectsOfTarget} with the specified {@code theProperty}
     */
    public static ObjectsOfTarget objectsOfTarget(IRI theProperty) {
        return new ObjectsOfTarget(theProperty);
    }

    public static class NodeTarget implements Target {
        private final Value targetNode;

        /**
         * Any Value is accepted, literal or resource, and null is not checked here. toRDF passes
         * the stored value to addProperty unchanged.
         */
        public NodeTarget(Value theTargetNodes) {
            targetNode = theTargetNodes;
        }

        public Value getTargetNode() {
            return targetNode;
        }

        @Override
        public void toRDF(ResourceBuilder theResource) {
            theResource.addProperty(SHACL.targetNode, targetNode);
        }
    }

    public static class ClassTarget implements Target {

        private final IRI targetClass;

        /**
         * Unlike NodeTarget, a class target must be an IRI, so blank nodes and literals are ruled
         * out by the type.
         */
        public ClassTarget(IRI theTargetClass) {
            targetClass = theTargetClass;
        }

        public IRI getTargetClass() {
            return targetClass;
        }

        @Override
        public void toRDF(ResourceBuilder theResource) {
            theResource.addProperty(SHACL.targetClass, targetClass);
        }
    }

    public static class SubjectsOfTarget implements Target {
        private final IRI property;

        public SubjectsOfTarget(IRI theProperty) {
            property = theProperty;
        }

        public IRI getProperty() {
            return property;
        }

        @Override
        public void toRDF(ResourceBuilder theResource) {
            // This and ObjectsOfTarget share the same shape and differ only in the predicate.
            // Swapping the predicates would select the opposite end of each triple using the
            // property.
            theResource.addProperty(SHACL.targetSubjectsOf, property);
        }
    }

    public static class ObjectsOfTarget implements Target {
        private final IRI property;

        public ObjectsOfTarget(IRI theProperty) {
            property = theProperty;
        }

        public IRI getProperty() {
            return property;
        }

        @Override
        public void toRDF(ResourceBuilder theResource) {
            theResource.addProperty(SHACL.targetObjectsOf, property);
        }
    }
}
