package com.selrobex.drasator.reasoning.blackout;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.reasoning.DL;
import com.selrobex.drasator.reasoning.EL;
import com.selrobex.drasator.reasoning.QL;
import com.selrobex.drasator.reasoning.RDFS;
import com.selrobex.drasator.reasoning.RL;
import com.selrobex.drasator.reasoning.Reasoner;
import com.selrobex.drasator.reasoning.ReasonerFactory;
import com.selrobex.drasator.reasoning.ReasoningModule;
import com.selrobex.drasator.reasoning.SL;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.google.common.base.Supplier;
import com.google.inject.Singleton;

/**
 * <p>Guice module for Blackout</p>
 *
 */
public final class BlackoutModule extends AbstractDrasatorModule implements DrasatorModule {

	@Override
	protected void configure() {
		// Pulls in the shared reasoning bindings together with the per-type factories below.
		install(new ReasoningModule());

		// Each reasoning type gets its own ReasonerFactory, keyed by its binding annotation.
		// Singleton gives one factory per injector, but every create() call still builds a new
		// BlackoutReasoner.
		bind(ReasonerFactory.class).annotatedWith(QL.class).to(QLFactory.class).in(Singleton.class);
		bind(ReasonerFactory.class).annotatedWith(EL.class).to(ELFactory.class).in(Singleton.class);
		bind(ReasonerFactory.class).annotatedWith(RL.class).to(RLFactory.class).in(Singleton.class);
		bind(ReasonerFactory.class).annotatedWith(DL.class).to(DLFactory.class).in(Singleton.class);
		bind(ReasonerFactory.class).annotatedWith(SL.class).to(SLFactory.class).in(Singleton.class);
		bind(ReasonerFactory.class).annotatedWith(RDFS.class).to(RDFSFactory.class).in(Singleton.class);
	}

	/**
	 * <p>QL reasoner factory.</p>
	 */
	private static final class QLFactory implements ReasonerFactory{

		/**
		 * <p>
		 * Create a new QL reasoner
		 * </p>
		 *
		 * @parm theConfig the configuration for the reasoner
		 * @return {@link Reasoner} the binding to QL reasoning
		 */
		@Override
		public Reasoner create (final Supplier<Metadata> theConfig){
			// The six factories differ only in the ReasoningType they pass. The metadata supplier
			// is handed on without being called here.
			return new BlackoutReasoner(ReasoningType.QL, theConfig);
		}
	}

	/**
	 * <p>EL reasoner factory.</p>
	 */
	private static final class ELFactory implements ReasonerFactory {

		/**
		 * <p>Create a new EL reasoner</p>
		 *
		 * @parm theConfig the configuration for the reasoner
		 * @return {@link Reasoner} the binding to EL reasoning.
		 */
		@Override
		public Reasoner create(final Supplier<Metadata> theConfig) {
			return new BlackoutReasoner(ReasoningType.EL, theConfig);
		}
	}

	/**
	 * <p>RL reasoner factory.</p>
	 */
	private static final class RLFactory implements ReasonerFactory {

		/**
		 * <p>Create a new RL reasoner.</p>
		 *
		 * @parm theConfig the configuration for the reasoner
		 * @return {@link Reasoner} the binding to RL reasoning.
		 */
		@Override
		public Reasoner create(final Supplier<Metadata> theConfig) {
			return new BlackoutReasoner(ReasoningType.RL, theConfig);
		}
	}

	/**
	 * <p>
	 * DL reasoner factory.
	 * </p>
	 */
	private static final class DLFactory implements ReasonerFactory{

		/**
		 * <p>
		 * Create a new DL reasoner.
		 * </p>
		 *
		 * @parm theConfig the configuration for the reasoner
		 * @return {@link Reasoner} the binding to DL reasoning.
		 */
		@Override
		public Reasoner create(final Supplier<Metadata> theConfig) {
			return new BlackoutReasoner(ReasoningType.DL, theConfig);
		}
	}

	/**
	 * <p>
	 * SL reasoner factory.
	 * </p>
	 */
	private static final class SLFactory implements ReasonerFactory{

		/**
		 * <p>
		 * Create a new SL reasoner.
		 * </p>
		 *
		 * @parm theConfig the configuration for the reasoner
		 * @return {@link Reasoner} the binding to SL reasoning.
		 */
		@Override
		public Reasoner create(final Supplier<Metadata> theConfig) {
			return new BlackoutReasoner(ReasoningType.SL, theConfig);
		}
	}

	/**
	 * <p>
	 * RDFS reasoner factory.
	 * </p>
	 */
	private static final class RDFSFactory implements ReasonerFactory{

		/**
		 * <p>
		 * Create a new RDFS reasoner.
		 * </p>
		 *
		 * @parm theConfig the configuration for the reasoner
		 * @return {@link Reasoner} the binding to RDFS reasoning.
		 */
		@Override
		public Reasoner create(final Supplier<Metadata> theConfig) {
			return new BlackoutReasoner(ReasoningType.RDFS, theConfig);
		}
	}
}
