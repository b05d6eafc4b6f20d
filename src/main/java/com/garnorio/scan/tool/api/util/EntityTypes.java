/*
 * Collects the codes as public constants so callers can name a type by its constant instead of
 * spelling out the letters; the private constructor blocks instances.
 */
package com.garnorio.scan.tool.api.util;

/**
 * Two-letter codes identifying the different entity types.
 */
public final class EntityTypes {
    /**
     * Constants are grouped roughly by the first letter of their code, and a code does not always
     * follow from its constant's name.
     */
    public static final String AUDIT_EVENT = "AE";

    public static final String ATTRIBUTE_DEFINITION_TYPE = "AD";
    public static final String ATTRIBUTE_GROUP_TYPE = "AG";

    public static final String API_KEY_TYPE = "AK";

    public static final String CODE_LOCATION_BOM_MATCH_TYPE = "BE";

    public static final String COMMIT_ANALYSIS_TYPE = "CA";

    public static final String CUSTOM_COMPONENT_TYPE = "CC";
    public static final String CODE_LOCATION_TYPE = "CL";
    /**
     * "CO" shares no initial with FILE_ADJUSTMENT_TYPE, which is one reason to refer to the
     * constant rather than retype its letters.
     */
    public static final String FILE_ADJUSTMENT_TYPE = "CO";
    public static final String CUSTOM_COMPONENT_RELEASE_TYPE = "CR";

    public static final String COMPONENT_ADJUSTMENT_TYPE = "EA";
    /**
     * AA is listed beside EA rather than with the other A codes, so search the whole class before
     * adding a code.
     */
    public static final String COMPONENT_ANNOTATION_ADJUSTMENT_TYPE = "AA";

    public static final String EVENT_SUBSCRIBER_TYPE = "ES";
    public static final String EVENT_TYPE = "ET";

    public static final String GRAPH_TYPE = "GR";

    public static final String CODE_LOCATION_INDEX_STATE_TYPE = "IS";

    public static final String JOURNAL_EVENT = "JE";

    public static final String LINKED_DATA_TYPE = "LD";
    public static final String LICENSE_TYPE = "LI";
    public static final String LANGUAGE_TYPE = "LN";
    public static final String CODE_LOCATION_SOURCE_TYPE = "LS";

    public static final String OAUTH_CLIENT_TYPE = "OC";

    public static final String PACKAGE_ADJUSTMENT_TYPE = "PA";
    public static final String PROJECT_GROUP_TYPE = "PG";
    public static final String PROJECT_TYPE = "PJ";
    public static final String POLICY_RULE_TYPE = "PR";

    public static final String ROLE_ASSIGNMENT_TYPE = "RA";
    public static final String REPORT_TYPE = "RE";
    public static final String RELEASE_TYPE = "RL";
    public static final String ROLE_TYPE = "RO";

    public static final String SNIPPET_ADJUSTMENT_TYPE = "SA";
    public static final String SCAN_VERSION_SIG_EVIDENCE = "SE";
    public static final String STRING_SEARCH_SCAN_TYPE = "SG";
    public static final String SCAN_MATCH_GROUP_TYPE = "SM";
    public static final String SCAN_TYPE = "SN";
    public static final String STORED_OBJECT = "SO";
    public static final String SNIPPET_SCAN_TYPE = "SP";
    public static final String EVENT_SUBSCRIPTION_TYPE = "SS";
    public static final String SCAN_MATCH_NODE_TYPE = "ST";
    public static final String SOURCE_VIEW_TYPE = "SV";
    public static final String SYSTEM_TYPE = "SY";

    public static final String TAG_TAGGING_TYPE = "TT";

    public static final String USER_DATASTORE_TYPE = "UD";
    public static final String USER_GROUP_TYPE = "UG";
    public static final String URL_LINK_TYPE = "UL";
    public static final String USER_TYPE = "UR";

    public static final String VULN_IMPACT_SCAN_TYPE = "VI";
    public static final String VULNERABILITY = "VU";
    /**
     * MA sits in the V group although it sorts elsewhere; all 51 codes in the class are distinct,
     * so each code maps back to exactly one constant.
     */
    public static final String VSE_MATCH_AMBIGUITY = "MA";

    /**
     * The following are to support LW BOM use case
     */
    public static final String LW_BOM_PROJECT_TYPE = "LP";
    /**
     * Compare any new code with every group above, not just its neighbours, to keep all codes
     * distinct.
     */
    public static final String LW_BOM_PROJECT_VERSION_TYPE = "LV";

    /**
     * Private, so the class serves only as a holder of constants.
     */
    private EntityTypes() {
    }
}
