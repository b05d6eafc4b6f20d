/*
 * Two-letter type codes that EntityKey stores as its entity type and prints before "~", as in
 * "PJ~<uuid>". EntityTypeValidator reads the value of each public String field here by reflection,
 * so declaring a constant is what makes its code a recognised type. Codes stay two characters
 * because EntityKey.entityKey(String) and EntityKeyEditor reject any other length.
 */
package com.garnorio.core.entitykey.entitytype;

/**
 * List of two-letter entity type strings. In order to add a new entity type, add a two-letter string that uniquely
 * identifies the entity type.
 */
public final class EntityTypes {

    /**
     * The class holds only static constants, so no instance is ever made.
     */
    private EntityTypes() {
        // Private to prevent utility class instantiation
    }

    /**
     * Each value must be unique, since EntityKey equality and validator lookups compare only the
     * code string.
     */
    public static final String AUDIT_EVENT = "AE";
    public static final String ATTRIBUTE_DEFINITION_TYPE = "AD";
    public static final String ATTRIBUTE_GROUP_TYPE = "AG";
    /**
     * Codes need not echo their names, e.g. CODE_LOCATION_BOM_MATCH_TYPE is "BE" and
     * FILE_ADJUSTMENT_TYPE is "CO", so compare against the constant.
     */
    public static final String CODE_LOCATION_BOM_MATCH_TYPE = "BE";
    public static final String CODE_LOCATION_TYPE = "CL";
    public static final String FILE_ADJUSTMENT_TYPE = "CO";
    public static final String SNIPPET_ADJUSTMENT_TYPE = "SA";
    public static final String COMPONENT_ADJUSTMENT_TYPE = "EA";
    public static final String PROJECT_TYPE = "PJ";
    public static final String PROJECT_GROUP_TYPE = "PG";
    public static final String POLICY_RULE_TYPE = "PR";
    public static final String RELEASE_TYPE = "RL";
    public static final String ROLE_TYPE = "RO";
    public static final String ROLE_ASSIGNMENT_TYPE = "RA";
    public static final String SCAN_TYPE = "SN";
    public static final String SYSTEM_TYPE = "SY";
    public static final String TAG_TAGGING_TYPE = "TT";
    public static final String USER_DATASTORE_TYPE = "UD";
    public static final String USER_TYPE = "UR";
    public static final String USER_GROUP_TYPE = "UG";
    public static final String OAUTH_CLIENT_TYPE = "OC";
    public static final String API_KEY_TYPE = "AK";
    public static final String URL_LINK_TYPE = "UL";
    public static final String COMMIT_ANALYSIS_TYPE = "CA";
    public static final String LANGUAGE_TYPE = "LN";
    public static final String CODE_LOCATION_SOURCE_TYPE = "LS";
    public static final String REPORT_TYPE = "RE";
    public static final String SCAN_MATCH_GROUP_TYPE = "SM";
    public static final String SCAN_MATCH_NODE_TYPE = "ST";
    public static final String SCAN_VERSION_SIG_EVIDENCE = "SE";
    public static final String SNIPPET_SCAN_TYPE = "SP";
    public static final String LICENSE_TYPE = "LI";
    public static final String CODE_LOCATION_INDEX_STATE_TYPE = "IS";
    public static final String EVENT_TYPE = "ET";
    public static final String EVENT_SUBSCRIBER_TYPE = "ES";
    public static final String EVENT_SUBSCRIPTION_TYPE = "SS";
    public static final String LINKED_DATA_TYPE = "LD";
    public static final String GRAPH_TYPE = "GR";
    public static final String VULNDB_RESULTS_PRESERVATION_TYPE = "VP";
    public static final String CUSTOM_COMPONENT_TYPE = "CC";
    public static final String CUSTOM_COMPONENT_RELEASE_TYPE = "CR";
    public static final String VULNERABILITY = "VU";
    public static final String JOURNAL_EVENT = "JE";
    public static final String STRING_SEARCH_SCAN_TYPE = "SG";
    /**
     * Add new codes as public static final String fields, since the validator skips fields of
     * other types.
     */
    public static final String VULN_IMPACT_SCAN_TYPE = "VI";
}
