/*
 * Each value equals its constant's name, so a rule can be cited through the constant instead of a
 * repeated literal string.
 */
package com.garnorio.core.dev;

/**
 * Identifiers of Sonar rules.
 */
public interface SonarRuleConstants {

    String JCIP_FIELD_ISNT_FINAL_IN_IMMUTABLE_CLASS = "JCIP_FIELD_ISNT_FINAL_IN_IMMUTABLE_CLASS";
    String RCN_REDUNDANT_NULLCHECK_WOULD_HAVE_BEEN_A_NPE = "RCN_REDUNDANT_NULLCHECK_WOULD_HAVE_BEEN_A_NPE";
    String RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE = "RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE";
    String NP_NULL_PARAM_DEREF = "NP_NULL_PARAM_DEREF";
    String SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE = "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE";
}
