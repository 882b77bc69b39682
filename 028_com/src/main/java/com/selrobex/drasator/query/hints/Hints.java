package com.selrobex.drasator.query.hints;

import com.selrobex.common.util.ClassServiceLoader;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.plan.optimizer.OptionalOptimizer;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The hint registry is built once when the class loads and is keyed by hint name. It draws on
 * service-loaded hints, optional optimizers in the default pipeline, and every join type.
 */
public class Hints {
	static final Logger LOGGER = LoggerFactory.getLogger(Hints.class);
	public static final String PREFIX = "tag:drasator:api:hint:";
	private static final ImmutableMap<String, RegisteredHint<?>> REGISTRY;

	static {
		final ImmutableMap.Builder<String, RegisteredHint<?>> builder = ImmutableMap.builder();

		ClassServiceLoader.classesOf(RegisteredHint.class)
		                  .forEach(clazz -> {
			                  try {
				                  // skip hints with parameters because they are used as a template to generate a regular hint on the fly
				                  if (!clazz.isAnnotationPresent(ParameterizedHint.class)) {
					                  final RegisteredHint<?> hint = clazz.newInstance();
					                  LOGGER.debug("Hint {} registered", hint.name());
					                  builder.put(hint.name(), hint);
				                  }
			                  }
			                  catch (Exception theE) {
				                  // A hint that cannot be instantiated is logged and skipped, so
				                  // one bad class does not abort class initialisation.
				                  LOGGER.warn("Failed to instantiate the following optimizer hint: " + clazz.getName() + ", missing zero-argument public constructor?", theE);
			                  }
		                  });
		// Only optimizers annotated OptionalOptimizer get a disabling hint, named from the
		// optimizer's name in lower case.
		OptimizationPipeline._default().build().optimizers()
		                  .forEach(optimizer -> {
			                  if (optimizer.getClass().isAnnotationPresent(OptionalOptimizer.class)) {
				                  final RegisteredHint<?> hint = new CoreHints.DisableOptimizer(optimizer.name().toLowerCase());
				                  LOGGER.debug("Hint for disabling {} optimizer registered", optimizer.name());
				                  builder.put(hint.name(), hint);
			                  }
		                  });

		Stream.of(JoinType.values()).forEach(type -> {
			final RegisteredHint<?> hint = new CoreHints.JoinTypeHint(type);
			builder.put(hint.name(), hint);
		});

		// ImmutableMap.Builder rejects duplicate keys at build time, so two hints sharing a name
		// fail class initialisation.
		REGISTRY = builder.build();
	}

	public static RegisteredHint<?> get(String name) {
		// The name is lowercased before lookup, so it matches only keys registered in lower case.
		// Unknown names return null.
		return REGISTRY.get(name.toLowerCase());
	}

	public static void forEach(Consumer<RegisteredHint<?>> consumer) {
		REGISTRY.values().forEach(consumer);
	}

	/**
	 * Returns a hint value extracted from a map of hints or null
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getHintValue(final Map<String, Hint<?>> hints, final RegisteredHint<T> registeredHint) {
		return getHintValue(hints, registeredHint, (Supplier<T>) () -> null);
	}

	public static int size() {
		return REGISTRY.size();
	}

	/**
	 * Returns a hint value extracted from a map of hints or some default value
	 */
	public static <T> T getHintValue(final HintNode node, final RegisteredHint<T> registeredHint, final T deflt) {
		// a plan node keeps its hints as text, checked when the query was parsed
		final String aValue = node.hints().getProperty(registeredHint.name());
		return aValue == null ? deflt : registeredHint.create(aValue).value();
	}

	/**
	 * Returns a hint value extracted from a map of hints or some default value
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getHintValue(final Map<String, Hint<?>> hints, final RegisteredHint<T> registeredHint, final T deflt) {
		return getHintValue(hints, registeredHint, (Supplier<T>) () -> deflt);
	}

	/**
	 * Returns a hint value extracted from a map of hints or some default value provided by the supplier
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getHintValue(final Map<String, Hint<?>> hints, final RegisteredHint<T> registeredHint, final Supplier<T> deflt) {
		// The unchecked cast assumes the map entry was created by this registered hint. The
		// supplier is called only when the name is absent; a present hint with a null value
		// returns null, not the default.
		final Hint<?> hint = hints.get(registeredHint.name());
		return hint == null ? deflt.get() : (T) hint.value();
	}
}
