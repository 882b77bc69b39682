/*
 * Collects statements and named types into a mutable model, then exposes them as a DataModel.
 * Types are kept by name, so asking twice for the same name returns the same TypeBuilderImpl. Each
 * builder wraps the TypeImpl or PropertyImpl it edits in place, and build hands those same objects
 * to the model. A type's kind may stay open until a class-only call or an explicit newClass or
 * newDatatype decides it; after that, a conflicting request throws IllegalArgumentException.
 * Properties are kept both in a per-type builder map keyed by name and in the type's own property
 * set.
 */
package com.drasator.model;

import com.selrobex.common.base.Bool;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.drasator.stark.Statement;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

public class DataModelBuilderImpl implements DataModelBuilder {
    private final Set<Statement> statements = Sets.newHashSet();
    private final Map<String, TypeBuilderImpl> types = Maps.newHashMap();

    @Override
    public DataModel build() {
        // Statements are copied into a new set, but types pass through Guava's transformValues,
        // which is a live view of the builder map, so types added or changed after build still
        // show in the returned model.
        return new DataModelImpl(Sets.newHashSet(statements), Maps.transformValues(types, typeBuilder -> typeBuilder.type));
    }

    @Override
    public void addStatement(Statement statement) {
        statements.add(statement);
    }

    @Override
    public TypeBuilder newDatatype(String name) {
        return newType(name, Bool.TRUE);
    }

    @Override
    public TypeBuilder newClass(String name) {
        return newType(name, Bool.FALSE);
    }

    /**
     * Finds or creates a type by name. For an existing type, a known kind is checked against it,
     * while Bool.UNKNOWN leaves it untouched. For a new type, an unknown kind is set to datatype
     * only when Type.isBuiltinDatatype accepts the name; otherwise it stays unknown until a later
     * call decides it.
     */
    private TypeBuilderImpl newType(String name, Bool isDatatype) {
        TypeBuilderImpl type = types.get(name);
        if (type != null) {
            if (isDatatype.isKnown()) {
                type.assertDatatype(isDatatype.isTrue());
            }
        } else {
            if (!isDatatype.isKnown() && Type.isBuiltinDatatype(name)) {
                isDatatype = Bool.TRUE;
            }
            type = new TypeBuilderImpl(name, isDatatype);
            types.put(name, type);
        }
        return type;
    }

    @Override
    public String toString() {
        return types.size() + " types " + statements.size() + " statements";
    }

    /**
     * Shared label and description handling; every call goes through term(), so subclasses only
     * supply the TermImpl they edit.
     */
    private abstract static class TermBuilderImpl implements TermBuilder {
        protected abstract TermImpl term();

        @Override
        public String getName() {
            return term().getName();
        }

        @Override
        public TermBuilder addLabel(String label) {
            // Labels form a list, so the same label added twice is kept twice.
            term().labels.add(label);
            return this;
        }

        @Override
        public List<String> labels() {
            return term().getLabels();
        }

        @Override
        public TermBuilder description(String desc) {
            // A null description is stored as an empty Optional rather than as null.
            term().description = Optional.ofNullable(desc);
            return this;
        }

        @Override
        public Optional<String> description() {
            return term().getDescription();
        }
    }

    /**
     * Builder for one named type; the isDatatype field tracks whether its kind is decided yet,
     * while type.datatype holds the boolean the built model reports.
     */
    private class TypeBuilderImpl extends TermBuilderImpl implements TypeBuilder {
        private TypeImpl type;
        private Bool isDatatype;
        private Map<String, PropertyBuilderImpl> properties;

        private TypeBuilderImpl(String name, Bool isDatatype) {
            type = new TypeImpl(name, isDatatype.isTrue());
            this.isDatatype = isDatatype;
            properties = Maps.newHashMap();
        }

        @Override
        protected TermImpl term() {
            return type;
        }

        private void assertClass() {
            assertDatatype(false);
        }

        /**
         * Once the kind is known, a request for the other kind fails with the type's name in the
         * message. While it is unknown, the first request decides it and updates both the Bool and
         * the TypeImpl flag. Example: a range call creates "ex:Person" as unknown, and a later
         * newClass("ex:Person") fixes it as a class.
         */
        private void assertDatatype(boolean isDatatype) {
            if (this.isDatatype.isKnown()) {
                Preconditions.checkArgument(this.isDatatype.isTrue() == isDatatype, "Type cannot be both a class and datatype: " + getName());
            } else {
                this.isDatatype = Bool.valueOf(isDatatype);
                type.datatype = isDatatype;
            }
        }

        @Override
        public PropertyBuilderImpl newProperty(String name) {
            // Only classes carry properties, so this fixes an undecided type as a class or throws
            // if it is a datatype.
            assertClass();
            PropertyBuilderImpl builder = properties.get(name);
            // The first call for a name creates the property and adds it to the type's set; later
            // calls return the same builder, so settings made through either call accumulate on
            // one property.
            if (builder == null) {
                builder = new PropertyBuilderImpl(name, type);
                properties.put(name, builder);
                type.properties.add(builder.property);
            }
            return builder;
        }

        @Override
        public TypeBuilder addSuper(String superType) {
            assertClass();
            // Both this type and the named super are forced to be classes; the super is created
            // first if it does not exist yet.
            type.supers.add(newType(superType, Bool.FALSE).type);
            return this;
        }
    }

    private class PropertyBuilderImpl extends TermBuilderImpl implements PropertyBuilder {
        private PropertyImpl property;

        private PropertyBuilderImpl(String name, Type domain) {
            property = new PropertyImpl(name, domain);
        }

        @Override
        protected TermImpl term() {
            return property;
        }

        @Override
        public PropertyBuilder range(String type) {
            // Resolving through newType with UNKNOWN creates the target type if it is missing
            // without fixing its kind, except that builtin datatype names become datatypes; a
            // second call replaces the earlier range.
            property.range = Optional.of(DataModelBuilderImpl.this.newType(type, Bool.UNKNOWN).type);
            return this;
        }

        @Override
        public Optional<Type> range() {
            return property.getRange();
        }

        @Override
        public PropertyBuilder minCardinality(int cardinality) {
            // Stored as given; toString prints it verbatim.
            property.minCardinality = OptionalInt.of(cardinality);
            return this;
        }

        @Override
        public OptionalInt minCardinality() {
            return property.minCardinality;
        }

        @Override
        public PropertyBuilder maxCardinality(int cardinality) {
            property.maxCardinality = OptionalInt.of(cardinality);
            return this;
        }

        @Override
        public OptionalInt maxCardinality() {
            return property.maxCardinality;
        }
    }

    /**
     * Common name, label and description state; getLabels returns the live list that the builder
     * appends to.
     */
    private static abstract class TermImpl implements Term {
        protected final String name;
        private List<String> labels = Lists.newArrayList();
        private Optional<String> description = Optional.empty();

        public TermImpl(String theName) {
            this.name = theName;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public List<String> getLabels() {
            return labels;
        }

        @Override
        public Optional<String> getDescription() {
            return this.description;
        }
    }

    private static class TypeImpl extends TermImpl implements Type {
        /**
         * Hashing on the name alone keeps the hash stable while supers and properties are added
         * after the type already sits in hash sets and maps.
         */
        private boolean datatype = false;
        private Set<Property> properties = Sets.newHashSet();
        private Set<Type> supers = Sets.newHashSet();

        public TypeImpl(String theName, boolean isDatatype) {
            super(theName);
            this.datatype = isDatatype;
        }

        @Override
        public boolean isDatatype() {
            return datatype;
        }

        @Override
        public boolean isClass() {
            return !isDatatype();
        }

        @Override
        public Set<Property> getProperties() {
            return properties;
        }

        @Override
        public Set<Type> getSupers() {
            return supers;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            TypeImpl that = (TypeImpl) obj;

            // Equality is structural: kind, name, super types and property sets must all match.
            return datatype == that.datatype && Objects.equals(name, that.name) && Objects.equals(supers, that.supers) && Objects.equals(properties, that.properties);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        /**
         * Example: class A with super B and property p renders as "Class <A> extends <B>", a
         * newline, a tab, "<p>" and a final newline; a datatype renders on one line with no
         * newline.
         */
        @Override
        public String toString() {
            if (datatype) {
                return "Datatype <" + name + ">";
            }

            String str = "Class <" + name + ">";

            if (!supers.isEmpty()) {
                str += " extends <" + Joiner.on(">, <").join(supers.stream().map(Type::getName).iterator()) + ">";
            }
            str += "\n";
            if (!properties.isEmpty()) {
                str += "\t" + Joiner.on("\n\t").join(properties) + "\n";
            }
            return str;
        }
    }

    /**
     * A property belongs to one domain type; its range and cardinalities are optional and are
     * filled in by PropertyBuilderImpl after the property is already in the domain's set.
     */
    public static class PropertyImpl extends TermImpl implements Property {
        private final Type domain;
        private Optional<Type> range = Optional.empty();
        private OptionalInt minCardinality = OptionalInt.empty();
        private OptionalInt maxCardinality = OptionalInt.empty();

        public PropertyImpl(String name, Type domain) {
            super(name);
            this.domain = domain;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Type getDomain() {
            return domain;
        }

        @Override
        public Optional<Type> getRange() {
            return range;
        }

        @Override
        public OptionalInt getMinCardinality() {
            return minCardinality;
        }

        @Override
        public OptionalInt getMaxCardinality() {
            return maxCardinality;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            PropertyImpl that = (PropertyImpl) obj;

            // Domain and range are compared by name only, because TypeImpl.equals compares
            // property sets, and comparing full types here would lead back into this method.
            return Objects.equals(name, that.name) && Objects.equals(domain == null ? null : domain.getName(), that.domain == null ? null : that.domain.getName())
                    && Objects.equals(range.map(Type::getName), that.range.map(Type::getName)) && Objects.equals(minCardinality, that.minCardinality)
                    && Objects.equals(maxCardinality, that.maxCardinality);
        }

        @Override
        public int hashCode() {
            // Name-only hash for the same reason as in TypeImpl: range and cardinalities change
            // after the property is put in its domain's set.
            return name.hashCode();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("<" + name + ">");
            // The bracket appears only when at least one bound is set, and an absent bound leaves
            // its side empty. So min 1, no max and range xsd:string give "<p>[1..] <xsd:string>".
            if (getMinCardinality().isPresent() || getMaxCardinality().isPresent()) {
                sb.append("[");
                getMinCardinality().ifPresent(sb::append);
                sb.append("..");
                getMaxCardinality().ifPresent(sb::append);
                sb.append("]");
            }
            if (range.isPresent()) {
                sb.append(" <").append(range.get().getName()).append(">");
            }
            return sb.toString();
        }
    }

    /**
     * Exposes what build passed in; getType returns null for a name the map lacks, as Map.get
     * does.
     */
    private static class DataModelImpl implements DataModel {
        private final Set<Statement> statements;
        private final Map<String, Type> types;

        public DataModelImpl(Set<Statement> theStatements, Map<String, Type> theEntities) {
            this.statements = theStatements;
            this.types = theEntities;
        }

        @Override
        public Iterable<Statement> getStatements() {
            return statements;
        }

        @Override
        public Iterable<Type> getTypes() {
            return types.values();
        }

        @Override
        public Type getType(String name) {
            return types.get(name);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            DataModelImpl that = (DataModelImpl) obj;

            // Only the types decide equality; statements are ignored.
            return Objects.equals(types, that.types);

        }

        @Override
        public int hashCode() {
            // The key-set hash stays consistent with equals, since equal type maps have equal key
            // sets, and it avoids hashing type contents.
            return types.keySet().hashCode();
        }

        @Override
        public String toString() {
            return "DefaultDataModel{\n" +
            Joiner.on('\n').join(types.values()) +
            "}";
        }
    }
}
