package com.garnorio.licensescanner.ahocorasick;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**Aho-Corasick algorithm for computing block locations in a file.
 */
public class AhoCorasick<T> implements Serializable {

	private static final long serialVersionUID = -1950407074697058770L;

	private Logger log = LoggerFactory
			.getLogger(getClass());

	/**
	 * Root of the trie; after prepare() every digit and lowercase letter has a transition from it,
	 * so fail-state walks always stop here at the latest.
	 */
	private State root;

	/**
	 * Set by prepare(); once true, add() is refused because fail transitions would no longer match
	 * the trie.
	 */
	private boolean prepared;

	/**Initialize with an empty state machine.
	 */
	public AhoCorasick() {
		log.trace("creating");
		this.root = new State();
		this.prepared = false;
	}

	public State getRootState() {
		return root;
	}
	
	/**Add a block to the state machine.
	 * @param keyword The block to add to the state machine.
	 * @param outputID A reference to this pattern.
	 */
	public void add(int[] keyword, T outputID) throws BadKeyException {
		// Adding keywords after prepare() would leave new states without fail states and outputs
		// from their suffixes.
		if (this.prepared) {
			throw new IllegalStateException(
					"can't add keywords after prepare() is called");
		}
		// Shared prefixes reuse existing states, so two keywords with the same start share a path;
		// throws BadKeyException for any character outside 0-9 and a-z.
		State lastState = this.root.extendAll(keyword);
		// A keyword added twice with the same outputID keeps one output, since addOutputObject
		// skips duplicates.
		lastState.addOutputObject(outputID);
	}

	/**After adding all keywords using add, prepare is called to
	 * compute the failure transitions.
	 */
	public void prepare() throws BadKeyException {
		prepareFailTransitions();
		this.prepared = true;
	}
	
	/**
	 * Breadth-first pass: a state's fail state is always shallower, so it is finished before the
	 * state's children are visited.
	 */
	private void prepareFailTransitions() throws BadKeyException {
		Queue<State> queue = new LinkedList<State>();
		State[] depthOneStates = this.root.getNextStates();
		for ( int i = 0; i < depthOneStates.length; i++ ) {
			if ( depthOneStates[i] != null ) {
				depthOneStates[i].setFailState(this.root);
				queue.offer(depthOneStates[i]);
			}
		}
		// Must run after the depth-one states are queued, otherwise the root self-loops would be
		// queued and processed as children.
		prepareRoot();

		while ( !queue.isEmpty() ) {
			State state = queue.remove();
			int[] keys = state.getKeys();
			for (int letter : keys ) {
				State fallState = state;
				State nextState = fallState.getNextState(letter);
				queue.offer(nextState);
				fallState = fallState.getFailState();
				// Ends at the root at the latest, because prepareRoot gave the root a transition
				// on every accepted character.
				while (fallState.getNextState(letter) == null ) {
					fallState = fallState.getFailState();
				}
				nextState.setFailState(fallState.getNextState(letter));
				// Inherits the outputs of the fail target so keywords that end as a suffix of this
				// path are reported too.
				nextState.addAllOutputs(fallState.getNextState(letter));
			}
		}
	}
	
	private void prepareRoot() throws BadKeyException {
		// Adds self-loops on the root for the digits 0-9 that start no keyword.
		for ( int number = 48; number <= 57; ++number ) { //"48" and "57" are ascii values.
			if ( this.root.getNextState(number) == null ) {
				this.root.putNextState(number, this.root);
			}
		}
		// Same for the lowercase letters a-z; together these match the 36 keys State accepts.
		for ( int letter = 97; letter <= 122; ++letter ) { //"97" to "122" are ascii values.
			if ( this.root.getNextState(letter) == null ) {
				this.root.putNextState(letter, this.root);
			}
		}
	}

	/**Follows fail transitions until a transition on the letter
	 * exists, then returns the state it leads to.
	 */
	public State changeState(State state, int letter) throws BadKeyException {
		while (state.getNextState(letter) == null ) {
			state = state.getFailState();
		}
		state = state.getNextState(letter);
		return state;
	}
	
}
