/*
 * The four CRUD verbs, each serialized by Jackson as its lowercase word and turned into permission
 * keys built from a stem.
 */
package com.garnorio.core.permissions.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

public enum PermissionVerb {
    CREATE("create"),
    READ("read"),
    UPDATE("update"),
    DELETE("delete");

    private final String verb;

    private PermissionVerb(String verb) {
	this.verb = verb;
    }

    @JsonValue
    public String getVerb() {
	return verb;
    }

    public String getPermission(String stem) {
	// The key uses the uppercase constant name, not the lowercase verb: stem "PROJECT" with READ
	// gives "PERMISSION_PROJECT_READ".
	return "PERMISSION_" + stem + "_" + name();
    }

    @JsonCreator
    public static PermissionVerb getPermissionVerb(String verb) {
	// Matching is exact and case-sensitive, so "Read" and null input both end in the null return
	// below.
	if (verb != null) {
	    for (PermissionVerb permissionVerb : PermissionVerb.values()) {
		if (permissionVerb.getVerb().equals(verb)) {
		    return permissionVerb;
		}
	    }
	}
	return null;
    }

    /**
     * Keeps declaration order: keys containing only the DELETE and READ keys for a stem yield
     * [READ, DELETE], and a null stem yields an empty list.
     */
    public static List<PermissionVerb> getPermissionStemVerbs(Collection<String> allPermissionKeys, String stem) {
	List<PermissionVerb> verbs = Lists.newArrayList();
	if (stem != null) {
	    for (PermissionVerb permissionVerb : PermissionVerb.values()) {
		if (allPermissionKeys.contains(permissionVerb.getPermission(stem))) {
		    verbs.add(permissionVerb);
		}
	    }
	}
	return verbs;
    }

}
