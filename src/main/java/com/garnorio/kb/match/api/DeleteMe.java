/*
 * An empty public class with no fields, constructors or methods.
 */
package com.garnorio.kb.match.api;

public class DeleteMe {

}
