package com.selrobex.drasator.metadata;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import org.openrdf.model.Namespace;

/**
 * Helper class for reading and writing {@code Options} values as text properties.
 *
 */
public final class OptionsIO {

	private OptionsIO() {
	}

	public static void writeProperties(Options theOpts, BiConsumer<String, String> theWriter) {
		theOpts.forEach(aOpt -> {
			writeProperties(aOpt, theOpts.get(aOpt), theWriter);
		});
	}

	/**
	 * Picks a TextIO: the registered property's first, then fixed types for three parser options,
	 * then one derived from the value's type.
	 */
	private static <T> TextIO<T> io(Option<T> theOption, T theValue) {
		MetaProperty aProp = MetaProperties.get(theOption.toString());
		TextIO<T> aTextIO =  aProp != null ? aProp.getTextIO() : null;

		if (aTextIO == null) {
			if (theOption.toString().equals(ParserConfigs.NAMESPACES.toString())) {
				aTextIO = (TextIO) TextIO.forSet(Namespace.class);
			}
			else if (theOption.toString().equals(ParserConfigs.BASE_URI.toString())) {
				aTextIO = (TextIO) TextIO.forClass(String.class);
			}
			else if (theOption.toString().equals(ParserConfigs.PRESERVE_BNODE_IDS.toString())) {
				aTextIO = (TextIO) TextIO.forClass(Boolean.class);
			}
		}

		// The type comes from the value (the option's default when reading), else String.
		Class<?> aClass = theValue != null ? theValue.getClass() : String.class;
		// For a List or Set the elements are read and written, so the type is that of its first element, else String.
		if (theValue instanceof List || theValue instanceof Set) {
			aClass = ((Collection<?>) theValue).isEmpty() ? String.class : ((Collection<?>) theValue).iterator().next().getClass();
		}

		// If the option doesn't explicity set a TextIO, fall back to using the
		// type of the option value
		if (aTextIO == null) {
			aTextIO = (TextIO) (theValue instanceof List ? TextIO.forList(aClass) : theValue instanceof Set ? TextIO.forSet(aClass) : TextIO.forClass(aClass));
		}

		return aTextIO;
	}

	public static <T> void writeProperties(Option<T> theOption, T theValue, BiConsumer<String, String> theWriter) {
		// A null value produces no property at all.
		if (theValue == null) {
			return;
		}

		TextIO<T> aTextIO = io(theOption, theValue);

		if (aTextIO != null) {
			theWriter.accept(theOption.toString(), aTextIO.write(theValue));
		}
	}

	public static <T> void readProperties(Option<T> theOption, String theValue, BiConsumer<Option, T> theWriter) {
		// The type and the List/Set choice come from the option's default, else String.
		TextIO<T> aTextIO = io(theOption, theOption.getDefaultValue());

		if (aTextIO != null) {
			theWriter.accept(theOption, aTextIO.read(theValue));
		}
	}
}
