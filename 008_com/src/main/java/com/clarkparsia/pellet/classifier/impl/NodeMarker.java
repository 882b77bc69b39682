package com.clarkparsia.pellet.classifier.impl;

import com.clarkparsia.pellet.hierarchy.Direction;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;
import com.selrobex.common.base.DataKey;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Node marker is a utility class which allows marking nodes with different labels.
 * For example, it can be used to find those nodes that are the extension of a class.
 * 
 */
public class NodeMarker<T> {
	/**
	 * A single key shared by every NodeMarker, so two markers used at once on the same hierarchy
	 * see each other's marks.
	 */
	private static final DataKey<Boolean>	MARK	= DataKey.create( NodeMarker.class.getName() + ".MARK");

	/**
	 * Each node this marker set, so clearMarks removes exactly those marks.
	 */
	private final List<HierarchyNode<T>>				markedNodes;

	public NodeMarker() {
		markedNodes = Lists.newArrayList();
	}

	/**
	 * Reset the marks from all previously marked nodes and reset the list for a
	 * new batch of marked nodes.
	 */
	public void clearMarks() {
		for( final HierarchyNode<T> n : markedNodes ) {
			n.getDataMap().remove( MARK );
		}

		markedNodes.clear();
	}

	/**
	 * Place the given marker on the given node optionally propagating it up or down in the tree.
	 * 
	 * @param node
	 * @param value
	 * @param propogate
	 * @return
	 */
	public boolean mark(final HierarchyNode<T> node, final Boolean value, final Direction propogate) {
		// Bottom is never marked but reports success.
		if( node.isBottom() ) {
			return true;
		}
		
		final Boolean mark = node.getData( MARK );

		// Marking a node again with the same value does nothing and returns false. A different
		// value throws.
		if( mark != null ) {
			if( !mark.equals( value ) ) {
				throw new RuntimeException( "Inconsistent classification result " + node.getElement() + " " + mark + " " + value );
			}
			return false;
		}

		node.setData( MARK, value );

		markedNodes.add( node );

		// Propagation stops at nodes that are already marked, so a shared node is visited only
		// once.
		if( propogate != Direction.NONE ) {
			final Iterable<HierarchyNode<T>> others = (propogate == Direction.UP) ? node.getSupers() : node.getSubs();

			for( final HierarchyNode<T> n : others ) {
				mark( n, value, propogate );
			}
		}
		
		return true;
	}

	public boolean isMarked(final HierarchyNode<T> node) {
		// Only a TRUE mark counts here. A FALSE mark reads as unmarked, though getMark still
		// returns it.
		return (node.getData( MARK ) == Boolean.TRUE);
	}

	public Boolean getMark(final HierarchyNode<T> node) {
		return node.getData( MARK );
	}
}
