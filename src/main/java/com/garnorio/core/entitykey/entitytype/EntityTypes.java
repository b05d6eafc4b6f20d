/*
 * Two-character codes naming each entity type, the length EntityKey's @Size constraint on
 * entityType expects. No two constants share a code, so a code maps back to exactly one type, and
 * these strings are the values callers pass as the entity type when building or filtering entity
 * keys.
 */
package com.garnorio.core.entitykey.entitytype;

public interface EntityTypes {
    String ASSET_REFERENCE_TYPE = "AR";
    String ATTACHMENT_TYPE = "AT";
    String ATTRIBUTE_DEFINITION_TYPE = "AD";
    String ATTRIBUTE_GROUP_TYPE = "AG";
    String BOM_ENTRY_TYPE = "BE";
    String CODE_LOCATION_TYPE = "CL";
    String CODE_SET_TYPE = "CS";
    String PROJECT_TYPE = "PJ";
    String PROJECT_GROUP_TYPE = "PG";
    String RELEASE_TYPE = "RL";
    String REVIEW_TYPE = "RV";
    String ROLE_TYPE = "RO";
    String ROLE_ASSIGNMENT_TYPE = "RA";
    String REPOSITORY_TYPE = "RP";
    String SCAN_TYPE = "SN";
    String SCANGROUP_TYPE = "SG";
    String TAG_TAGGING_TYPE = "TT";
    String USER_DATASTORE_TYPE = "UD";
    String USER_TYPE = "UR";
    String USER_GROUP_TYPE = "UG";
    String URL_LINK_TYPE = "UL";
    String COMMIT_ANALYSIS_TYPE = "CA";
    String LANGUAGE_TYPE = "LN";
    String PERSON_TYPE = "PE";
    String REPOSITORY_CLONE_TYPE = "RC";
    String CODE_LOCATION_SOURCE_TYPE = "LS";
    String SCM_TAG_TYPE = "TG";
}
