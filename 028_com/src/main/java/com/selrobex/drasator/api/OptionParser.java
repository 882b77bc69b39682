package com.selrobex.drasator.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.server.InvalidConnectionConfigurationException;

/**
 * Turns the {@code name=value} pairs of a connection string into {@link Options}. Each option that a connection
 * string may set is registered with the function that converts its text to the option's value.
 */
public final class OptionParser {

	private final Map<String, Registered<?>> mOptions = new ConcurrentHashMap<>();

	/**
	 * Registers an option under its name, replacing any option registered before under that name.
	 *
	 * @param theOption    the option
	 * @param theConverter makes the option's value from its text; throws IllegalArgumentException for a text it does
	 *                     not accept
	 */
	public <T> void registerOption(final Option<T> theOption, final Function<Object, T> theConverter) {
		mOptions.put(theOption.getName(), new Registered<>(theOption, theConverter));
	}

	/**
	 * The options that the pairs set, each value converted by its option's function; a name given twice takes its
	 * last value.
	 *
	 * @throws IllegalArgumentException for a name that no option is registered under (its cause is an
	 *                                  {@link InvalidConnectionConfigurationException}), or a value the option's
	 *                                  function refuses
	 */
	public Options getOptions(final Iterable<Pair<String, String>> thePairs) {
		final Options aOptions = Options.create();

		for (Pair<String, String> aPair : thePairs) {
			final Registered<?> aRegistered = mOptions.get(aPair.first);
			if (aRegistered == null) {
				throw new IllegalArgumentException(InvalidConnectionConfigurationException.unknownProperty(aPair.first));
			}

			aRegistered.set(aOptions, aPair.second);
		}

		return aOptions;
	}

	private static final class Registered<T> {

		private final Option<T> mOption;

		private final Function<Object, T> mConverter;

		Registered(final Option<T> theOption, final Function<Object, T> theConverter) {
			mOption = theOption;
			mConverter = theConverter;
		}

		void set(final Options theOptions, final String theValue) {
			theOptions.set(mOption, mConverter.apply(theValue));
		}
	}
}
