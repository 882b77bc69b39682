/*
 * Guice configuration that installs the general reasoning module and binds one singleton
 * ReasonerFactory per reasoning profile, keyed by the QL, EL, RL, DL, SL and RDFS binding
 * annotations. Each nested factory gets the ReasoningLimit injected into a field. On each create
 * call it builds a new BlackoutReasoner for its fixed ReasoningType with the given metadata
 * supplier. All six profiles therefore share one reasoner class and differ only in the type passed
 * in.
 */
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
import com.selrobex.drasator.reasoning.ReasoningLimit;
import com.selrobex.drasator.reasoning.ReasoningModule;
import com.selrobex.drasator.reasoning.SL;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.google.common.base.Supplier;
import com.google.inject.Inject;
import com.google.inject.Singleton;

public final class BlackoutModule extends AbstractDrasatorModule implements DrasatorModule {

	@Override
	protected void configure() {
		// Adds the general reasoning bindings alongside the profile-specific factories below.
		install(new ReasoningModule());
		// Singleton scope gives one factory instance per annotation, but every create call still
		// builds a new reasoner.
		bind(ReasonerFactory.class).annotatedWith(QL.class).to(QLFactory.class).in(Singleton.class);
		bind(ReasonerFactory.class).annotatedWith(EL.class).to(ELFactory.class).in(Singleton.class);
		bind(ReasonerFactory.class).annotatedWith(RL.class).to(RLFactory.class).in(Singleton.class);
		bind(ReasonerFactory.class).annotatedWith(DL.class).to(DLFactory.class).in(Singleton.class);
		bind(ReasonerFactory.class).annotatedWith(SL.class).to(SLFactory.class).in(Singleton.class);
		bind(ReasonerFactory.class).annotatedWith(RDFS.class).to(RDFSFactory.class).in(Singleton.class);
	}

	/**
	 * mLimit is filled by field injection after construction, so create relies on the factory
	 * having been obtained through Guice.
	 */
	private static final class QLFactory implements ReasonerFactory {

		@Inject private ReasoningLimit mLimit;

		@Override
		public Reasoner create(final Supplier<Metadata> theOptions) {
			// The QL profile; the other factories differ only in this constant.
			return new BlackoutReasoner(ReasoningType.QL, theOptions, mLimit);
		}
	}

	private static final class ELFactory implements ReasonerFactory {

		@Inject private ReasoningLimit mLimit;

		@Override
		public Reasoner create(final Supplier<Metadata> theOptions) {
			// The EL profile, sharing the injected limit.
			return new BlackoutReasoner(ReasoningType.EL, theOptions, mLimit);
		}
	}

	private static final class RLFactory implements ReasonerFactory {

		@Inject private ReasoningLimit mLimit;

		@Override
		public Reasoner create(final Supplier<Metadata> theOptions) {
			return new BlackoutReasoner(ReasoningType.RL, theOptions, mLimit);
		}
	}

	private static final class DLFactory implements ReasonerFactory {

		@Inject private ReasoningLimit mLimit;

		@Override
		public Reasoner create(final Supplier<Metadata> theOptions) {
			// The DL profile, built the same way with its own constant.
			return new BlackoutReasoner(ReasoningType.DL, theOptions, mLimit);
		}
	}

	private static final class SLFactory implements ReasonerFactory {

		@Inject private ReasoningLimit mLimit;

		@Override
		public Reasoner create(final Supplier<Metadata> theOptions) {
			return new BlackoutReasoner(ReasoningType.SL, theOptions, mLimit);
		}
	}

	private static final class RDFSFactory implements ReasonerFactory {

		@Inject private ReasoningLimit mLimit;

		@Override
		public Reasoner create(final Supplier<Metadata> theOptions) {
			// The RDFS profile, the last of the six annotated bindings.
			return new BlackoutReasoner(ReasoningType.RDFS, theOptions, mLimit);
		}
	}
}
