/*
 * Declares an empty public class with no fields, methods or constructors of its own.
 */
package com.garnorio.licensescanner.beans.pojo;

public class StandardLicensesByLicenseIDRowHandler {

}
