package com.garnorio.licensescanner.ahocorasick;

import com.garnorio.licensescanner.util.Utils;

import java.io.Serializable;

/**Each State represents a node in the graph of
 * fingerprints. Each edge originating from a state
 * represents a new alphanumeric character in a fingerprint,
 * while each target for each edge represents the state
 * that would follow at some point in the fingerprint's
 * sequence of alphanumeric characters.
 */
public class State implements Serializable {

	private static final long serialVersionUID = -7809400075375963009L;

	private State failState;

	private Object[] outputObjects;

	private State[] nextStates;

	/**
	 * Shared across all instances without synchronization, so IDs are unique only when states are
	 * built on one thread.
	 */
	private static int lastStateID = -1;

	private int id;
	
	public State() {
		failState = null;
		outputObjects = new Object[0];
		// One slot per accepted key: 10 digits then 26 lowercase letters, indexed by hash().
		nextStates = new State[36];
		lastStateID = lastStateID + 1;
		// IDs start at 0 for the first state created in the JVM.
		id = lastStateID;
	}

	/**Creates a new state with the character k as the edge
	 * leading into the new state.
	 * The new state is added to this state's next state list.
	 * If the new state already exists, then the existing state is returned.
	 */
	public State extend(int k) throws BadKeyException {
		State nextState;
		if (getNextState(k) != null) {
			nextState = getNextState(k);
		} else {
			nextState = new State();
			putNextState(k, nextState);
		}
		return nextState;
	}

	/**Creates several potentially new states with each character
	 * in the parameter chars forming the edges between subsequent new
	 * states. The reason another State i.e. the last State is returned should
	 * be clear - to tell the system of fingerprints that a particular
	 * State's outputObjects should be a fully present fingerprint.
	 */
	public State extendAll(int[] chars) throws BadKeyException {
		State state = this;
		for (int chrIdx = 0; chrIdx < chars.length; ++chrIdx) {
			// Reuses an existing edge, so no state is replaced; an empty array returns this state
			// itself.
			if (state.getNextState(chars[chrIdx]) != null) {
				state = state.getNextState(chars[chrIdx]);
			} else {
				state = state.extend(chars[chrIdx]);
			}
		}
		return state;
	}

	/**Get the number of states below this state, self inclusive,
	 * or in mathematical terms, the cardinality of the set
	 * of descendants, including self.
	 */
	public int size() throws BadKeyException {
		int[] keys = getKeys();
		int result = 1;
		for (int i = 0; i < keys.length; ++i) {
			result = result + getNextState(keys[i]).size();
		}
		return result;
	}

	public State getFailState() {
		return this.failState;
	}

	public void setFailState(State failState) {
		this.failState = failState;
	}

	/**
	 * Maps '0'-'9' to 0-9 and 'a'-'z' to 10-35; for example 'c' (99) gives 99 - 97 + 10 = 12.
	 */
	private int hash(int key) throws BadKeyException {
		if ( ! Utils.isAcceptableAhoStateHashChar(key) ) {
			throw new BadKeyException("The character " + key + 
					" is not in the range "
					+ ((int) '0') + " to " + ((int) '9') + 
					", nor " + ((int) 'a') + " to " + ((int) 'z'));
		}
		if ( key <= (int) '9' ) return key - (int) '0';
		else return key - (int) 'a' + 10;
	}
	
	/**
	 * Inverse of hash(): 12 gives 12 + 97 - 10 = 99, that is 'c'.
	 */
	private int unHash(int i) {
		int chr = 0; 
		if ( i <= 9 ) chr = i + (int) '0';
		else chr = i + (int) 'a' - 10;
		return chr;
	}
	
	public State getNextState(int key) throws BadKeyException {
		return nextStates[hash(key)];
	}
	
	public void putNextState(int key, State nextState) throws BadKeyException {
		nextStates[hash(key)] = nextState;
	}

	/**
	 * Keys come back in slot order, digits first, then letters alphabetically.
	 */
	public int[] getKeys() {
		int size = 0;
		int letter;
		// First pass counts the edges so the result array has exact length.
		for (int i = 0; i < 36; i++) {
			if (nextStates[i] != null) {
				size++;
			}
		}
		int[] lst = new int[size];
		int index = 0;
		int lstIdx = 0;
		// index tracks the slot position, which unHash turns back into the character.
		for (State state : nextStates) {
			if (state != null) {
				letter = unHash(index);
				lst[lstIdx] = letter;
				++lstIdx;
			}
			++index;
		}
		return lst;
	}

	public void addAllOutputs(State state) {
		for (Object outputObject : state.getOutputObjects()) {
			addOutputObject(outputObject);
		}
	}	

	/**
	 * Copy-on-write growth keeps the array exact-sized and skips outputs already present by
	 * equals(); null outputs are not supported once another is present.
	 */
	public void addOutputObject(Object outputObject) {
		Object[] localOutputObjects = outputObjects;
		for (Object localOutputObject : localOutputObjects) {
			if (localOutputObject.equals(outputObject)) return;
		}
		Object[] newOutputObjects = new Object[localOutputObjects.length+1];
		System.arraycopy(localOutputObjects, 0, newOutputObjects, 0, localOutputObjects.length);
		newOutputObjects[newOutputObjects.length-1] = outputObject;
		outputObjects = newOutputObjects;
	}
	
	public Object[] getOutputObjects() {
		return outputObjects;
	}
	
	public State[] getNextStates() {
		return nextStates;
	}

	public int getID() {
		return id;
	}
	
}
