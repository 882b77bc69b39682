/*
 * Holds constant boolean flags stating which TinkerPop graph features Drasator supports, grouped
 * by element kind in nested classes whose private constructors stop instantiation. Vertex and Edge
 * inherit the id flags of Element, and VertexProperty and Variables inherit the value flags of
 * Property. Elements accept only string ids, and properties accept only scalar values: booleans,
 * bytes, numbers and strings, with no arrays, lists, maps or serializable objects.
 */
package com.selrobex.drasator.gremlin.features;

public final class DrasatorFeatureSet {

    /**
     * Not final, but its private constructor lets only the classes nested in this file extend it.
     */
    public static class Element {
        public static final boolean SUPPORTS_USER_SUPPLIED_IDS = false;
        public static final boolean SUPPORTS_STRING_IDS = true;
        public static final boolean SUPPORTS_UUID_IDS = false;
        public static final boolean SUPPORTS_NUMERIC_IDS = false;
        public static final boolean SUPPORTS_ANY_IDS = false;
        public static final boolean SUPPORTS_CUSTOM_IDS = false;

        private Element() {
        }
    }

    /**
     * Reading a flag through Vertex resolves to the static field inherited from Element unless
     * Vertex declares its own.
     */
    public static final class Vertex extends Element {

        /**
         * Vertex properties may carry their own properties, yet a key holds at most one value per
         * vertex.
         */
        public static final boolean SUPPORTS_META_PROPERTIES = true;
        public static final boolean SUPPORTS_MULTI_PROPERTIES = false;

        private Vertex() {
        }
    }

    /**
     * Declares nothing, so its flags are exactly those of Element.
     */
    public static final class Edge extends Element {
        private Edge() {
        }
    }

    public static class Property {
        public static final boolean SUPPORTS_BOOLEAN_VALUES = true;
        public static final boolean SUPPORTS_BYTE_VALUES = true;
        public static final boolean SUPPORTS_DOUBLE_VALUES = true;
        public static final boolean SUPPORTS_FLOAT_VALUES = true;
        public static final boolean SUPPORTS_INTEGER_VALUES = true;
        public static final boolean SUPPORTS_LONG_VALUES = true;
        public static final boolean SUPPORTS_MAP_VALUES = false;
        public static final boolean SUPPORTS_MIXED_LIST_VALUES = false;
        public static final boolean SUPPORTS_BOOLEAN_ARRAY_VALUES = false;
        public static final boolean SUPPORTS_BYTE_ARRAY_VALUES = false;
        public static final boolean SUPPORTS_DOUBLE_ARRAY_VALUES = false;
        public static final boolean SUPPORTS_FLOAT_ARRAY_VALUES = false;
        public static final boolean SUPPORTS_INTEGER_ARRAY_VALUES = false;
        public static final boolean SUPPORTS_STRING_ARRAY_VALUES = false;
        public static final boolean SUPPORTS_LONG_ARRAY_VALUES = false;
        public static final boolean SUPPORTS_SERIALIZABLE_VALUES = false;
        public static final boolean SUPPORTS_STRING_VALUES = true;
        public static final boolean SUPPORTS_UNIFORM_LIST_VALUES = false;

        private Property() {
        }
    }

    /**
     * Property has no id flags, so vertex properties declare their own; unlike elements they
     * accept UUID ids as well as strings.
     */
    public static final class VertexProperty extends Property {
        public static final boolean SUPPORTS_USER_SUPPLIED_IDS = false;
        public static final boolean SUPPORTS_STRING_IDS = true;
        public static final boolean SUPPORTS_UUID_IDS = true;
        public static final boolean SUPPORTS_NUMERIC_IDS = false;
        public static final boolean SUPPORTS_ANY_IDS = false;
        public static final boolean SUPPORTS_CUSTOM_IDS = false;

        private VertexProperty() {
        }
    }

    /**
     * Declares nothing, so graph variables accept the same value types as Property.
     */
    public static final class Variables extends Property {
        private Variables() {
        }
    }

    public static final class Graph {

        /**
         * A graph computer is available, but a transaction cannot be shared across threads.
         */
        public static final boolean SUPPORTS_COMPUTER = true;
        public static final boolean SUPPORTS_THREADED_TRANSACTIONS = false;

        private Graph() {
        }
    }
}
