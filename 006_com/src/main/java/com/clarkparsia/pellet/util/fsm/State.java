package com.clarkparsia.pellet.util.fsm;

import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * Represents a state in a Finite State Machine (FSM).
 * </p>
 */
public class State<T> {
	
	/**
	 * Shared by every State regardless of T, so names follow creation order across all machines
	 * until setName overrides them.
	 */
	private static int next_unused_name = 0;
	private int name;
	private Set<Transition<T>> transitions;
	
	public State() {
		this.name = next_unused_name++;
		this.transitions = new HashSet<Transition<T>>();
	}
	
	/**
	 * Adds a transition from this state to the specified <code>to</code> state.
	 */
	public void addTransition(T symbol, State<T> to) {
		if (symbol == null || to == null)
			throw new NullPointerException();		
		Transition<T> t = new Transition<T>(symbol, to);		
		transitions.add(t);
	}	
	
	/**
	 * <p>
	 * Adds an epsilon transition from this state to the specified
	 * <code>to</code> state.
	 * </p>
	 */
	public void addTransition(State<T> to) {
		if (to == null)
			throw new NullPointerException();
		
		Transition<T> t = new Transition<T>(to);		
		transitions.add(t);
	}
	
	
	/**
	 * Returns the live set, so changes made through it alter this state's transitions.
	 */
	public Set<Transition<T>> getTransitions() {
		return transitions;
	}
	
	/**
	 * Returns the state reached from this state by symbol, or null if there is none.
	 */
	public State<T> move(T symbol) {
		// If several transitions match the symbol, which target is returned depends on HashSet
		// iteration order.
		for (Transition<T> t : transitions)
			if (t.hasName(symbol))
				return t.getTo();
		return null;
	}
	
	public int getName() {
		return name;
	}
	
	public void setName(int newName) {
		this.name = newName;
	}

	@Override
	public String toString() {
		return String.valueOf(name);
	}
}
