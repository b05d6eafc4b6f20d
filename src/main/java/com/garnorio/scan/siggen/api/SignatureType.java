/*
 * Lists three signature variants: with size, without size, and structure only.
 */
package com.garnorio.scan.siggen.api;

public enum SignatureType {

	WITH_SIZE, NO_SIZE, STRUCTURE_ONLY;
}
