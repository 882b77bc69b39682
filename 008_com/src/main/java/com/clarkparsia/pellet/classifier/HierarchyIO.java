/*
 * Converts a class hierarchy to and from an OWL ontology. write builds an ontology with
 * declarations, subclass links, equivalence axioms and type assertions taken from each node, then
 * serializes it as RDF/XML. read parses a stream into a fresh knowledge base and rebuilds the
 * hierarchy from its equivalence, subclass and type assertion axioms. createHierarchy works in a
 * fixed order: it places equivalence groups, then links supers, then attaches individuals, because
 * the later steps refer to nodes created earlier.
 */
package com.clarkparsia.pellet.classifier;

import com.clarkparsia.pellet.api.io.OntologySyntax;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.kb.Ontology;
import com.clarkparsia.pellet.api.kb.OntologyFactory;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyFactory;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;
import com.clarkparsia.pellet.impl.DefaultKnowledgeBaseFactory;
import com.clarkparsia.pellet.util.Vars;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>
 * Input/Output handling for a Hierarchy of OWL Classes
 * </p>
 */
public class HierarchyIO {

	/**
	 * The stream is flushed but left open, so closing it stays with the caller.
	 */
	public static void write(final Hierarchy<NamedClass> theTaxonomy, final OutputStream theOutput) throws IOException {
		Ontology aOnt = createHierarchyOntology(theTaxonomy);

		aOnt.write(new OutputStreamWriter(theOutput), OntologySyntax.RDF_XML);

		theOutput.flush();
	}

	private static Ontology createHierarchyOntology(final Hierarchy<NamedClass> theHierarchy) {
		Ontology aOntology = OntologyFactory.createOntology();

		Set<NamedClass> aProcessedEquivSet = new HashSet<NamedClass>();

		// A node holds a group of equivalent classes, and the processed set stops a group that is
		// reached through any of its members from emitting its axioms twice.
		for (Iterator i = theHierarchy.iterator(); i.hasNext();) {
			HierarchyNode<NamedClass> aNode = (HierarchyNode<NamedClass>) i.next();

			// skip hierarchy nodes that have already been processed
			// as part of another equivalent class
			if (aProcessedEquivSet.contains(aNode.getElement()))
				continue;

			// mark all nodes of the equivalent class as having been processed
			aProcessedEquivSet.addAll(aNode.getElements());

			for (NamedClass c : aNode.getElements()) {
				aOntology.add(c.declaration());

				// Each member gets a subclass axiom to every super node's element, so a node {A,
				// B} under {C} yields A subClassOf C and B subClassOf C.
				for (HierarchyNode aChild : aNode.getSupers()) {
					aOntology.add(c.subClassOf((ClassExpression) aChild.getElement()));
				}
			}

			// A single-element node needs no equivalence axiom.
			if (aNode.getElements().size() > 1) {
				aOntology.add(TermFactory.equivalentClasses(aNode.getElements()));
			}

			// Instances are typed only with the node's own element, not with each of its
			// equivalent members.
			Collection aInstances = (Collection) aNode.getData(Realizer.INSTANCES);

			if (aInstances != null && !aInstances.isEmpty()) {
				for (Iterator j = aInstances.iterator(); j.hasNext();) {
					Individual aInd = (Individual) j.next();

					aOntology.add(aInd.type((ClassExpression) aNode.getElement()));
				}
			}
		}

		return aOntology;
	}
	
	/**
	 * Keeps only the named superclasses from the subclass axioms whose subclass is c; complex
	 * class expressions are dropped.
	 */
	private static Set<NamedClass> getSuperClasses(KnowledgeBase theReasoner, NamedClass c) {
		Set<NamedClass> aSuperClasses = new HashSet<NamedClass>();
		
		for( SubClassOf axiom : theReasoner.getAxioms(c.subClassOf(Vars.CLS)) ) {
			ClassExpression desc = axiom.getSuper();

			if( desc instanceof NamedClass ) {
				aSuperClasses.add((NamedClass) desc);
			}
		}
		
		return aSuperClasses;
	}

	private static Hierarchy<NamedClass> createHierarchy(final KnowledgeBase theReasoner) {
		Hierarchy<NamedClass> aTaxonomy = HierarchyFactory.createClassHierachy();

		// Thing and Nothing are pre-marked so they are never added as ordinary classes;
		// equivalents of them join the top or bottom node instead.
		Set<NamedClass> aProcessedEquivSet = new HashSet<NamedClass>();
		aProcessedEquivSet.add(Classes.THING);
		aProcessedEquivSet.add(Classes.NOTHING);

		for (NamedClass aClass : theReasoner.getClasses()) {
			if (aProcessedEquivSet.contains(aClass)) {
				continue;
			}

			Set<NamedClass> equivs = new HashSet<NamedClass>();

			boolean isEquivalent2Top = false;
			boolean isEquivalent2Bottom = false;

			// Collects the named classes from every equivalence axiom that mentions aClass, so A
			// equivalent to B and C yields {A, B, C}.
			for( EquivalentClasses axiom : theReasoner.getAxioms(aClass.equivalentTo(Vars.CLS)) ) {
				Iterables.addAll(equivs, Iterables.filter(axiom, NamedClass.class));

				if (axiom.contains(Classes.NOTHING)) {
					isEquivalent2Bottom = true;
				}

				if (axiom.contains(Classes.THING)) {
					isEquivalent2Top = true;
				}
			}

			// This drops Thing, Nothing and any class already placed, so each class lands in
			// exactly one node.
			equivs.removeAll(aProcessedEquivSet);

			// If an axiom mentions both Thing and Nothing, the top branch wins.
			if (isEquivalent2Top) {
				for (NamedClass aEquiv : equivs) {
					aTaxonomy.addEquivalent(Classes.THING, aEquiv);
				}
			}
			else if (isEquivalent2Bottom) {
				for(NamedClass aEquiv : equivs) {
					aTaxonomy.addEquivalent(Classes.NOTHING, aEquiv);
				}
			}
			else {
				// aClass becomes the node's element and its remaining equivalents are attached to
				// it.
				if (equivs.contains(aClass)) {
					equivs.remove(aClass);
				}

				aTaxonomy.add(aClass);

				for(NamedClass aEquiv : equivs) {
					aTaxonomy.addEquivalent(aClass, aEquiv);
				}
			}

			aProcessedEquivSet.add(aClass);
			aProcessedEquivSet.addAll(equivs);
		}

		// detach Nothing from Top when Nothing also has other supers
		for (Iterator i = aTaxonomy.iterator(); i.hasNext();) {
			HierarchyNode<NamedClass> aNode = (HierarchyNode<NamedClass>) i.next();

			if (Classes.NOTHING.equals(aNode.getElement()) && aNode.getSupers().size() > 1) {
				if (aNode.getSupers().contains(aTaxonomy.getTop())) {
					aTaxonomy.getTop().removeSub(aNode);
				}
			}
		}

		// Super links are added only after every class has a node, since addSubNodeOf names both
		// classes; Nothing is skipped.
		for( Iterator iter = aTaxonomy.iterator(); iter.hasNext(); ) {
			HierarchyNode<NamedClass> aNode = (HierarchyNode<NamedClass>) iter.next();

			NamedClass c = aNode.getElement();

			if( c != null && !c.equals(Classes.NOTHING) ) {
				for( NamedClass aSuperClass : getSuperClasses(theReasoner, c) ) {
					aTaxonomy.addSubNodeOf(c, aSuperClass);
				}
			}
		}

		// Variable and anonymous individuals are skipped, and each node's instance set is created
		// on first use and then shared by later assertions.
		for(TypeAssertion typeAssertion : theReasoner.getAxioms(Vars.IND.type(Vars.CLS))) {
			Individual ind = typeAssertion.getIndividual();
			
			if( ind.isVariable() || ind.isAnon() )
				continue;

			HierarchyNode<NamedClass> aNode = aTaxonomy.get((NamedClass) typeAssertion.getType());

			Set<Individual> aInds = aNode.getData(Realizer.INSTANCES);

			if( aInds == null ) {
				aInds = new HashSet<Individual>();

				aNode.setData(Realizer.INSTANCES, aInds);
			}

			aInds.add(ind);
		}

		return aTaxonomy;
	}

	/**
	 * Each call parses into a new knowledge base, so separate reads share no state.
	 */
	public static Hierarchy<NamedClass> read(final InputStream theInput) throws IOException {
		KnowledgeBase aKB = DefaultKnowledgeBaseFactory.getInstance().create();

		aKB.read(new InputStreamReader(theInput));

		Hierarchy<NamedClass> result = createHierarchy(aKB);

		return result;
	}

}
