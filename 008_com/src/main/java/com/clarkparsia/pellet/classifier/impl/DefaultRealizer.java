package com.clarkparsia.pellet.classifier.impl;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.kb.PelletReasoningOptions;
import com.clarkparsia.pellet.api.kb.ReasoningTask;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.classifier.Realizer;
import com.clarkparsia.pellet.classifier.RealizerUtils;
import com.clarkparsia.pellet.hierarchy.Direction;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;
import com.clarkparsia.pellet.tableau.TableauKB;
import com.clarkparsia.pellet.util.Vars;
import com.clarkparsia.pellet.util.progress.ProgressMonitor;
import com.selrobex.common.timer.Timer;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of realization.
 * 
 */
public class DefaultRealizer implements Realizer {

	private static final Logger	LOGGER					= LoggerFactory.getLogger( DefaultRealizer.class );
	
	protected Hierarchy<NamedClass>		hierarchy;
	protected KnowledgeBase					kb;
	protected ProgressMonitor 				monitor;
	protected Timer							realizeTimer;
	
	public DefaultRealizer(final KnowledgeBase kb) {
		this.kb = kb;
		this.hierarchy = kb.getClassHierarchy();

		
		// Only a TableauKB supplies the shared realization timer; any other knowledge base gets a
		// fresh unnamed Timer, so realizeTimer is never null.
		this.realizeTimer = kb instanceof TableauKB ? 
				              ((TableauKB)kb).getTimer(ReasoningTask.REALIZATION) : 
				              new Timer("");
	}
	
	public void prepare() {
	}

	/**
	 * Realize a specific individual.
	 * 
	 * @param ind
	 */
	@Override
	public void realize(final Individual ind) {
		// Marks are stored in the hierarchy nodes' own data, so each call uses its own marker and
		// must clear it afterwards.
		final NodeMarker<NamedClass> marker = new NodeMarker<NamedClass>();

		realize( ind, hierarchy.getTop(), marker );

		// Without this, marks would stay on the nodes, and a later run marking a node with the
		// opposite value would throw in NodeMarker.mark.
		marker.clearMarks();
	}

	private boolean realize(final Individual ind, final HierarchyNode<NamedClass> node, final NodeMarker<NamedClass> marker) {
		boolean realized = false;

		// Bottom never holds an individual; returning false leaves the individual with the parent.
		if (node.isBottom())
			return false;

		boolean isType;

		// isMarked is true only for a TRUE mark, so only positive results are reused. A node
		// marked FALSE is asked again, and re-marking it with the same value is accepted.
		if (marker.isMarked( node ) ) {
			isType = marker.getMark( node );
		}
		else {
			long time = 0, count = 0;

			if (LOGGER.isTraceEnabled()) {
				time = System.currentTimeMillis();

				LOGGER.trace( "Type checking for [{}, {}]...", ind, node );
			}

			isType = kb.ask( ind.type( node.getElement() ) );
			marker.mark( node, isType ? Boolean.TRUE : Boolean.FALSE, Direction.NONE );

			if (LOGGER.isTraceEnabled()) {
				String sign = "";
				time = System.currentTimeMillis() - time;

				LOGGER.trace( "done (" + (isType ? "+" : "-") + ") (" + sign + time + "ms)" );
			}
		}

		// Subclasses are searched only under a confirmed type. The individual is recorded here
		// only when no subclass took it, so it ends up on its most specific types.
		if (isType) {
			for (HierarchyNode<NamedClass> sub : node.getSubs()) {
				realized |= realize( ind, sub, marker );
			}

			if (!realized) {
				Set<Individual> instances = node.getData( INSTANCES );

				if (instances == null) {
					instances = new HashSet<Individual>();
					node.setData( INSTANCES, instances );
				}

				instances.add( ind );

				realized = true;
			}
		}

		return realized;
	}

	/**
	 * Realize all individuals in the knowledge base including all entailed member
	 * classes an individual may have based on the asserted information using the
	 * classification hierarchy computed during classification.
	 */
	@Override
	public void realize() {
		// Progress length is the number of classes; realizeByConcept counts each hierarchy node at
		// most once.
		monitor = kb.getOptions().get( PelletReasoningOptions.PROGRESS_MONITOR );
		monitor.setProgressTitle( "Realizing" );
		monitor.setProgressLength( kb.getClasses().size() );
		monitor.taskStarted();

		final Collection<Individual> individuals = kb.getIndividuals();

		// With no individuals the hierarchy is not walked and no node gets INSTANCES data.
		if( !individuals.isEmpty() ) {
			final NodeMarker<NamedClass> marker = new NodeMarker<NamedClass>();

			realizeByConcept( hierarchy.getTop(), individuals, marker );

			// Clear the marks from the nodes
			marker.clearMarks();
		}

		monitor.taskFinished();

	}

	/**
	 * Realize the TBox by testing the instances of the given concept with each of the
	 * subconcepts and individuals with the individual.
	 *
	 * @param node
	 * @param individuals
	 * @param marker
	 * @return all individuals of the given concept node.
	 */
	private Set<Individual> realizeByConcept(final HierarchyNode<NamedClass> node, final Iterable<Individual> individuals, final NodeMarker<NamedClass> marker) {

		realizeTimer.check();

		if (node.isBottom())
			return Collections.emptySet();

		// A null result means cancelled. Each caller returns null in turn, so the whole walk
		// stops.
		if( monitor.isCanceled() ) {
			return null;
		}

		// If there is a result for this node already, return that
		if( marker.getMark( node ) == Boolean.TRUE ) {
			// A node reached again through another superclass reuses the instances stored on the
			// first visit instead of querying the knowledge base again.
			return RealizerUtils.getAllInstances( hierarchy, node.getElement() );
		}

		// This runs only on a node's first visit, because a marked node returns above.
		monitor.incrementProgress();

		// Insert the current node for a possible later retrieval
		marker.mark( node, Boolean.TRUE, Direction.NONE );

		if( LOGGER.isDebugEnabled() ) {
			LOGGER.debug( "Realizing concept {}", node.getElement() );
		}

		// Every individual of this class, including instances of its subclasses. The copy below is
		// reduced to those with no more specific type.
		final Set<Individual> instances = Sets.newHashSet( kb.selectIndividual( Vars.IND.type( node.getElement() ) ) );
		final Set<Individual> mostSpecificInstances = Sets.newHashSet( instances );

		if( !instances.isEmpty() ) {  // If this concept has no individuals, don't bother processing subconcepts
			for( final HierarchyNode<NamedClass> sub : node.getSubs() ) {

				final Set<Individual> subInstances = realizeByConcept( sub, instances, marker );

				if( subInstances == null ) {
					return null;
				}

				// Individuals of any subclass are removed, leaving only those whose most specific
				// type is this node.
				mostSpecificInstances.removeAll( subInstances );
			}

			// Add realization result for the current node
			if( !mostSpecificInstances.isEmpty() ) {
				// A node with no direct instances gets no INSTANCES entry.
				node.setData( INSTANCES, mostSpecificInstances );
			}
		}

		// All instances are returned, not only the most specific, so the parent can subtract them.
		return instances;
	}
}
