/*
 * Maps an RDF term whose kind varies per row: one field holds a type code, another the lexical
 * value, and an optional third a language tag. The two compareTo methods turn a query constant or
 * another term map into equality constraints on these fields through a FieldConstraints.Builder,
 * while toSql exposes only the value field. At result time createValueGenerator wraps three column
 * string generators in VarTypeValueGenerator, which decodes the type code into a Datatype, builds
 * an IRI or literal and adds it to the mapping dictionary.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.vega.FieldConstraints;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

import org.apache.calcite.rex.RexNode;

public class VarTypeTermMap implements TermMap {

	private final FieldRef mTypeField;
	private final FieldRef mValueField;
	/**
	 * Empty when the mapping has no language column; a language-tagged value then never matches.
	 */
	private final Optional<FieldRef> mLangField;

	public VarTypeTermMap(FieldRef typeField, FieldRef valueField) {
		this(typeField, valueField, Optional.empty());
	}

	public VarTypeTermMap(FieldRef typeField, FieldRef valueField, Optional<FieldRef> langField) {
		mTypeField = typeField;
		mValueField = valueField;
		mLangField = langField;
	}

	public FieldRef getTypeField() {
		return mTypeField;
	}

	public FieldRef getValueField() {
		return mValueField;
	}

	public Optional<FieldRef> getLang() {
		return mLangField;
	}

	@Override
	public IRI getDataType() {
		// No single datatype applies to this map, since the type is read per row from mTypeField.
		return null;
	}

	@Override
	public List<FieldRef> getFieldRefs() {
		// The order is type, value, then lang when present, so callers get two or three refs.
		return mLangField
		  .map((lang) -> Lists.newArrayList(mTypeField, mValueField, lang))
		  .orElseGet(() -> Lists.newArrayList(mTypeField, mValueField));
	}

	@Override
	public boolean compareTo(Optional<RelBuilderContext> theRelBldCtx, Value theValue, FieldConstraints.Builder fieldConstraints) {
		// The term kind is checked before any constraint is added: an IRI matches only when the
		// data type is the IRI marker, and any other value only when it is not.
		if (getDataType() == R2RMLUtils.RR.IRI) {
			if (!(theValue instanceof IRI)) {
				return false;
			}
		}
		else {
			if (theValue instanceof IRI) {
				return false;
			}
		}
		if (!compareLang(theValue, fieldConstraints))
			return false;
		// Only the value field is constrained; the type field gets no constraint here.
		return fieldConstraints.addConstantEquality(mValueField, theValue);
	}

	/**
	 * With a lang field, a non-literal fails, a literal without a tag passes unconstrained, and a
	 * tagged literal adds a tag equality. Without one, only values that are not tagged literals
	 * pass.
	 */
	private boolean compareLang(Value theValue, FieldConstraints.Builder fieldConstraints) {
		if (mLangField.isPresent()) {
			if (theValue instanceof Literal) {
				return ((Literal) theValue).lang()
						.map(lang -> fieldConstraints.addConstantEquality(mLangField.get(), Values.literal(lang)))
						.orElse(true);
			} else {
				return false;
			}
		} else {
			return !(theValue instanceof Literal) || !((Literal) theValue).lang().isPresent();
		}
	}

	@Override
	public boolean compareTo(Optional<RelBuilderContext> theRelBldCtx, TermMap other, FieldConstraints.Builder fieldConstraints) {
		if (other instanceof VarTypeTermMap) {
			VarTypeTermMap otherVarType = (VarTypeTermMap)other;
			// A lang field on this side only adds no constraint, but a lang field on the other
			// side only makes the pair incompatible.
			if (mLangField.isPresent()) {
				if (otherVarType.getLang().isPresent()) {
					if (!fieldConstraints.addFieldEquality(mLangField.get(), otherVarType.getLang().get())) {
						return false;
					}
				}
			} else if (otherVarType.getLang().isPresent()) {
				return false;
			}
			return fieldConstraints.addFieldEquality(mValueField, otherVarType.getValueField());
		} else if (other instanceof ColumnTermMap) {
			ColumnTermMap otherCol = (ColumnTermMap)other;
			if (mLangField.isPresent()) {
				if (otherCol.getLang().isPresent()) {
					// Reuses the ColumnTermMap comparison by wrapping this map's lang field as a
					// plain column map.
					if (!new ColumnTermMap(mLangField.get()).compareTo(theRelBldCtx, otherCol.getLang().get(), fieldConstraints))
						return false;
				}
			} else if (otherCol.getLang().isPresent()) {
				return false;
			}
			return fieldConstraints.addFieldEquality(mValueField, otherCol.getColumn());
		} else if (other instanceof ConstantTermMap) {
			// A constant from another map constrains only the value field, just as a query
			// constant does.
			return fieldConstraints.addConstantEquality(mValueField, ((ConstantTermMap)other).getConstant());
		} else if (theRelBldCtx.isPresent()) {
			// For any other map kind, the value field must equal the SQL expression that map
			// produces.
			return fieldConstraints.addConstraint(theRelBldCtx.get(), theRelBldCtx.get().mRelBuilder.equals(mValueField, other.toSql(theRelBldCtx.get())));
		} else {
			// Without a builder context no SQL condition can be formed, so the pair is treated as
			// compatible.
			return true;
		}
	}

	@Override
	public RexNode toSql(RelBuilderContext theRelBldCtx) {
		return mValueField; // shortcut - ignore type for now.
	}

	@Override
	public ValueGenerator createValueGenerator(VegaSqlDialect theDialect, MappingDictionary theDict, ValueGeneratorFactory theValueGeneratorFactory, boolean thePercentEncode, String theBaseIRI) {
		// Each field is read as a raw string per row, and the Datatype is decoded later in
		// generateValue.
		return new VarTypeValueGenerator(
				theDict,
				new ColumnTermMap(mTypeField).createStringGenerator(theBaseIRI),
				new ColumnTermMap(mValueField).createStringGenerator(theBaseIRI),
				mLangField.map(column -> new ColumnTermMap(column).createStringGenerator(theBaseIRI)),
				theBaseIRI
			);
	}

	@Override
	public TermMap mapFieldRefs(UnaryOperator<FieldRef> f) {
		// The lang field is renamed only when present, so an empty Optional stays empty.
		return new VarTypeTermMap(f.apply(mTypeField), f.apply(mValueField), mLangField.map(f));
	}

	public static Datatype typeOf(IRI type) {
		// Both the IRI and blank node markers collapse to ANYURI; any other IRI is resolved by
		// Datatype.of.
		if (type.equals(R2RMLUtils.RR.IRI) || type.equals(R2RMLUtils.RR.BlankNode)) {
			return Datatype.ANYURI;
		}
		else {
			return Datatype.of(type);
		}
	}

	private static class VarTypeValueGenerator implements ValueGenerator {
		private final MappingDictionary mDict;
		private final StringGenerator mTypeGen;
		private final StringGenerator mValueGen;
		private final Optional<StringGenerator> mLangGen;
		private final String mBaseIRI;

		public VarTypeValueGenerator(MappingDictionary theDict, StringGenerator theTypeGen, StringGenerator theValueGen, Optional<StringGenerator> theLangGen, String theBaseIRI) {
			mDict = theDict;
			mTypeGen = theTypeGen;
			mValueGen = theValueGen;
			mLangGen = theLangGen;
			mBaseIRI = theBaseIRI;
		}

		@Override
		public Value generateValue(RelResult resultSet) throws SQLException {
			// A null value means no term for this row, and the type column is then not read at
			// all.
			String aValueString = mValueGen.generate(resultSet);
			if (aValueString == null)
				return null;
			String typeString = mTypeGen.generate(resultSet);
			if (typeString == null)
				throw new IllegalArgumentException("Type cannot be null");
			String langString = null;
			if (mLangGen.isPresent()) {
				langString = mLangGen.get().generate(resultSet);
			}
			try {
				// The type column holds an index into Datatype.values(); for example, "2" selects
				// the third constant. Non-numeric or out-of-range text throws and is reported
				// below as an unknown type.
				Integer typeId = Integer.valueOf(typeString);
				Datatype type = Datatype.values()[typeId];
				if (type == Datatype.ANYURI) {
					// Only values without a colon are treated as relative: with base "b/" the
					// value "x" becomes the IRI "b/x", while "a:x" is kept as is.
					if (mBaseIRI != null && !aValueString.contains(":"))
						return Values.iri(mBaseIRI + aValueString);
					else
						return Values.iri(aValueString);
				} else {
					if (langString == null)
						return Values.literal(aValueString, type);
					else {
						// A language tag is accepted only with the LANG_STRING type.
						Preconditions.checkArgument(type == Datatype.LANG_STRING, "Lang value is not valid with type %s", type);
						return Values.literal(aValueString, langString);
					}
				}
			}
			catch (Exception e) {
				// Any failure in the block, including the lang check above, surfaces as an
				// IllegalArgumentException that names the raw type string.
				throw new IllegalArgumentException("Unknown type: " + typeString, e);
			}
		}

		@Override
		public long generate(RelResult resultSet) throws SQLException {
			Value v = generateValue(resultSet);
			// 0 stands for "no value", since a null from generateValue cannot be added to the
			// dictionary.
			if (v == null)
				return 0;
			return mDict.add(v);
		}
	}

	@Override
	public String toString() {
		return "VARTYPE(type={"+mTypeField+"}, value={"+mValueField+"}"+mLangField.map(f -> ", lang={"+f+"}").orElse("")+")";
	}

	@Override
	public int hashCode() {
		// Mixes in the class literal along with the same three fields that equals compares.
		return Objects.hashCode(VarTypeTermMap.class, mTypeField, mValueField, mLangField);
	}

	@Override
	public boolean equals(Object theObj) {
		if (theObj == this)
			return true;
		if (theObj == null)
			return false;
		if (theObj instanceof VarTypeTermMap) {
			VarTypeTermMap other = (VarTypeTermMap)theObj;
			return mTypeField.equals(other.mTypeField)
					&& mValueField.equals(other.mValueField)
					&& mLangField.equals(other.mLangField);
		}
		return false;
	}
}
