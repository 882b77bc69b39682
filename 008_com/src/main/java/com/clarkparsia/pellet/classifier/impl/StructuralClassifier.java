package com.clarkparsia.pellet.classifier.impl;

import com.clarkparsia.pellet.api.exceptions.PelletException;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.ClassAxiom;
import com.clarkparsia.pellet.api.term.axiom.DisjointClasses;
import com.clarkparsia.pellet.api.term.axiom.DisjointUnion;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectNot;
import com.clarkparsia.pellet.api.term.entity.ObjectOr;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitorVoid;
import com.clarkparsia.pellet.classifier.Classifier;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyFactory;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;
import com.clarkparsia.pellet.hierarchy.HierarchyUtils;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classifier that uses told information only for classification.
 * 
 */
public class StructuralClassifier implements Classifier {

	private static final Logger			LOGGER	= LoggerFactory.getLogger( StructuralClassifier.class );

	private Map<NamedClass, Set<NamedClass>>	toldDisjoints;
	/**
	 * Maps a named class to the disjuncts of an all-named union it is subsumed by. It is used and
	 * then dropped in classify.
	 */
	private Map<NamedClass, Set<NamedClass>>	unionClasses;

	protected Hierarchy<NamedClass>						toldHierarchy;
	protected KnowledgeBase								kb;

	private class AxiomProcessor extends BaseTermVisitorVoid {
		public void visit(final DisjointClasses axiom) {			
			// Only named arguments are used. Every ordered pair is visited, so each disjointness
			// is recorded in both directions.
			final Iterable<NamedClass> namedClasses = Iterables.filter( axiom.getArgs(), NamedClass.class );

			for( final NamedClass c1 : namedClasses ) {
				for( final NamedClass c2 : namedClasses ) {
					if( c1.equals( c2 ) ) {
						continue;
					}

					addToldDisjoint( c1, c2 );
				}

			}
		}

		public void visit(final DisjointUnion axiom) {
			final Iterable<NamedClass> namedClasses = Iterables.filter( axiom.getDefinition(), NamedClass.class );
			for( final NamedClass c1 : namedClasses ) {
				for( final NamedClass c2 : namedClasses ) {
					if( c1.equals( c2 ) ) {
						continue;
					}

					addToldDisjoint( c1, c2 );
				}

			}
		}

		public void visit(final EquivalentClasses axiom) {
			// Build the told taxonomy from the equivalent axioms.
			// It is possible to extract the told taxonomy from asserted
			// equivalent class axioms even if they are non-definitional
			// since they are still subsumption constraints.

			for( final ClassExpression c1 : axiom ) {
				// Every ordered pair is visited with equivalent set to true, so each direction is
				// added.
				for( final ClassExpression c2 : axiom ) {
					if( c1.equals( c2 ) ) {
						continue;
					}

					addToldRelation( c1, c2, true, ImmutableSet.<Axiom> of( axiom ) );
				}
			}
		}

		public void visit(final SubClassOf axiom) {
			final ClassExpression sub = axiom.getSub();
			final ClassExpression sup = axiom.getSuper();

			addToldRelation( sub, sup, false, ImmutableSet.<Axiom> of( axiom ) );
		}
	}

	private boolean	prepared	= false;

	public StructuralClassifier(final KnowledgeBase kb) {
		this.kb = kb;
	}

	public Map<NamedClass, Set<NamedClass>> getToldDisjoints() {
		if( !prepared ) {
			// Before prepare, this returns a fresh empty map.
			reset();
		}

		return toldDisjoints;
	}

	@Override
	public Hierarchy<NamedClass> classify() {
		toldHierarchy = null;
		
		// prepare must come before the axioms are processed, because addToldSubsumer throws for a
		// class not yet in the hierarchy.
		prepare();

		final AxiomProcessor processor = new AxiomProcessor();
		
		final Iterable<ClassAxiom> axioms = Iterables.filter( kb.getAxioms(), ClassAxiom.class );
		for( final ClassAxiom axiom : axioms ) {
			axiom.accept( processor );
		}

		// This runs after all axioms. For example, A [= B or C with B [= D and C [= D puts A under
		// D.
		for( final NamedClass c : unionClasses.keySet() ) {
			final List<NamedClass> list = new ArrayList<NamedClass>( unionClasses.get( c ) );

			final Collection<HierarchyNode<NamedClass>> lca = HierarchyUtils.lowestCommonAncestors( toldHierarchy, list );
			for( final HierarchyNode<NamedClass> ancestor : lca ) {
				if( LOGGER.isTraceEnabled() ) {
					LOGGER.trace( "Union subsumption {} {}", c, ancestor );
				}
				addToldSubsumer( c, ancestor.getElement(), null );
			}
		}

		// A later classify still works because prepare calls reset, which rebuilds this map.
		unionClasses = null;

		// Cleanup cycles from the hierarchy
		HierarchyUtils.removeCycles( toldHierarchy );

		return toldHierarchy;
	}

	public void prepare() {
		reset();

		for( final NamedClass cls : kb.getClasses() ) {
			toldHierarchy.add( cls );
		}

		prepared = true;
	}

	/**
	 * Reset the told hierarchy and the told disjointness axioms.
	 */
	protected void reset() {
		toldDisjoints = Maps.newHashMap();
		unionClasses = Maps.newHashMap();

		toldHierarchy = HierarchyFactory.createClassHierachy();
	}

	/**
	 * c == d
	 * 
	 * @param c
	 * @param d
	 */
	private void addToldEquivalent(final NamedClass c, final NamedClass d) {
		toldHierarchy.addEquivalent( c, d );
	}

	/**
	 * Add the told subsumption, equivalence or disjointness implied by sub [= sup.
	 */
	private void addToldRelation(final ClassExpression sub, final ClassExpression sup, final boolean equivalent, final Set<Axiom> explanation) {		
		// Nothing [= X and X [= Thing add no told information.
		if( sub.equals( Classes.NOTHING ) || sup.equals( Classes.THING ) ) {
			return;
		}
		
		// Only a union sub is split: (A or B) [= C gives A [= C and B [= C. Any other complex sub
		// is ignored.
		if( !sub.isNamed() ) {
			if( sub instanceof ObjectOr ) {				
				for( final ClassExpression disjunct : (ObjectOr) sub ) {					
					addToldRelation(disjunct, sup, false, explanation);			
				}
			}
			return;
		}

		final NamedClass namedSub = (NamedClass) sub;
		
		// A <= C
		if( sup.isNamed() ) {
			if( equivalent ) {
				addToldEquivalent( namedSub, (NamedClass) sup );
			}
			else {
				addToldSubsumer( namedSub, (NamedClass) sup, explanation );
			}
		}
		else if( sup instanceof ObjectAnd ) {
			// (A <= C1 and C2 and ...)
			// just add to C1, C2, etc.
			for( final ClassExpression cls : (ObjectAnd) sup ) {				
				// A == C1 and C2 yields only A [= Ci, so equivalent is passed as false.
				addToldRelation( sub, cls, false, explanation );
			}
		}
		else if( sup instanceof ObjectOr ) {
			// (A <= C1 or C2 or ...)
			// just add as union
			boolean allPrimitive = true;

			// Could have A == B or C (from coherency)
			// so still necessary to check for primitives
			for( final ClassExpression cls : (ObjectOr) sup ) {				
				if( cls.isNamed() ) {
					if( equivalent ) {
						// A == B or C makes each named disjunct a subclass of A.
						addToldSubsumer( (NamedClass) cls, namedSub, explanation );
					}
				}
				else {
					allPrimitive = false;
				}
			}

			// A union is recorded only when every disjunct is named. A later union for the same
			// class replaces the earlier one.
			if( allPrimitive ) {
				unionClasses.put( namedSub, (Set<NamedClass>) (Set<?>) ((ObjectOr) sup).getArgs() );
			}
		}
		else if( sup.equals( Classes.NOTHING ) ) {
			// if there is something that refers to nothing then get rid of it
			addToldEquivalent( namedSub, Classes.NOTHING );
		}
		else if( sup instanceof ObjectNot ) {
			// Set of all B such that (A <= ~B)
			// this makes A and B disjoint
			
			final ClassExpression negation = ((ObjectNot) sup).getArg();
			
			// Only a named negation is recorded, once in each direction.
			if( negation.isNamed() ) {
				addToldDisjoint( namedSub, (NamedClass) negation );
				addToldDisjoint( (NamedClass) negation, namedSub );
			}
		}
	}

	private void addToldSubsumer(final NamedClass c, final NamedClass d, final Set<Axiom> explanation) {		
		// told subsumers are cyclic if
		//
		// A [= B
		// B [= C
		// C [= A
		//
		// In this case they are all equivalent and the equivalent classes
		// are merged later by cycle removal.
	
		final HierarchyNode<NamedClass> cNode = toldHierarchy.get( c );
		final HierarchyNode<NamedClass> dNode = toldHierarchy.get( d );

		if( cNode == null ) {
			throw new PelletException( c + " is not in the definition order" );
		}

		if( dNode == null ) {
			throw new PelletException( d + " is not in the definition order" );
		}

		// Don't add if already in place
		if( cNode.equals( dNode ) ) {
			return;
		}

		// A class equivalent to Thing forces its subsumer to be equivalent to Thing too.
		if( cNode.isTop() ) {
			toldHierarchy.addEquivalent( c, d );
		}
		else {
			toldHierarchy.addSubNodeOf( c, d );
		}
	}

	private void addToldDisjoint(final NamedClass c, final NamedClass d) {	
		// Records one direction only; callers add the reverse themselves.
		Set<NamedClass> disjoints = toldDisjoints.get( c );
		
		if( disjoints == null ) {
			disjoints = new HashSet<NamedClass>();
			toldDisjoints.put( c, disjoints );
		}

		disjoints.add( d );
	}
	

	@Override
	public HierarchyNode<NamedClass> classify(final ClassExpression c) {
		throw new UnsupportedOperationException();
	}
}
