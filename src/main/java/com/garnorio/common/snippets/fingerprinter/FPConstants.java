/*
 * Integer codes for fingerprint kinds and file kinds. Text and binary file types reuse the
 * matching fingerprint codes, so one value can serve as either.
 */
package com.garnorio.common.snippets.fingerprinter;

public final class FPConstants
{
    /**
     * Allowable Fingerprint types.
     */
    public static final int TEXT_FINGERPRINT_TYPE = 2; 
    public static final int LICENSE_FINGERPRINT_TYPE = 3; 
    public static final int C_FINGERPRINT_TYPE = 4;
    public static final int JAVA_FINGERPRINT_TYPE = 5;
    public static final int AUTOGEN_FINGERPRINT_TYPE = 6;
    public static final int BINARY_FINGERPRINT_TYPE = 7;
    public static final int TEXT_AUTH_FINGERPRINT_TYPE = 8;
    public static final int BINARY_AUTH_FINGERPRINT_TYPE = 9;
    public static final int TEXT_NONAUTH_FINGERPRINT_TYPE = 10;
    public static final int BINARY_NONAUTH_FINGERPRINT_TYPE = 11;
    public static final int DELETE_FINGERPRINT_TYPE = 12;
    public static final int LISTING_FINGERPRINT_TYPE = 13;

    /**
     * 0 and 1 are used only as file types, with no fingerprint code of the same value.
     */
    public static final int UNKNOWN_FILE_TYPE = 0;
    public static final int JUNK_FILE_TYPE = 1;
    public static final int TEXT_FILE_TYPE = TEXT_FINGERPRINT_TYPE;
    public static final int BINARY_FILE_TYPE = BINARY_FINGERPRINT_TYPE;
    public static final int TEXT_AUTH_FILE_TYPE = TEXT_AUTH_FINGERPRINT_TYPE;
    public static final int BINARY_AUTH_FILE_TYPE = BINARY_AUTH_FINGERPRINT_TYPE;
    public static final int TEXT_NONAUTH_FILE_TYPE = TEXT_NONAUTH_FINGERPRINT_TYPE;
    public static final int BINARY_NONAUTH_FILE_TYPE = BINARY_NONAUTH_FINGERPRINT_TYPE;
    /**
     * Type for a file whose hashes match those of another file that had already been seen.
     */
    public static final int PROJ_DUPLICATE_FILE_TYPE = 1000;
    public static final int HASH_ROTATION = 16;

    /**
     * The private constructor leaves only the static constants for use.
     */
    private FPConstants() {        
    }  
}
