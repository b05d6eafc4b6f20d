package com.garnorio.common.snippets.fingerprinter;

/* Filter over source text: besides offsets, it knows the line of each symbol.
 */
interface SourceFilter extends BaseFilter {
	/**
	 * Line (starting at 1) of the most recently read symbol.
	 */
	int currentLine();
}
