package com.garnorio.licensescanner.scanner;

/**
 * Implementations are fed one filtered character at a time and keep match state between calls, so
 * reset must be called before each new input.
 */
public interface CharacterListener {
	
	/**
	 * Reset implementation's internal variables
	 */
	public void reset();
	
	/**
	 * Receives the next filtered character together with its byte offset in the input.
	 * 
	 * @param letter
	 * @param byteNumber
	 */
	public void handleNextChar(int letter, int byteNumber);

}
