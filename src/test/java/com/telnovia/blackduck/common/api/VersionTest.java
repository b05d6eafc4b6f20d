/*
 * Tests Version.parse splitting "2.10.3-rc1" into major, minor, micro and qualifier. It also
 * checks compareTo: components compare as numbers (1.10 above 1.9), "1" sorts below "1.0", and the
 * digits in qualifiers compare numerically (rc2 below rc10).
 */
package com.telnovia.blackduck.common.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void parsesComponentsAndQualifier() {
        Version version = Version.parse("2.10.3-rc1");
        assertEquals(2, version.getMajor());
        assertEquals(10, version.getMinor());
        assertEquals(3, version.getMicro());
        assertEquals("rc1", version.getQualifier());
    }

    @Test
    void ordersNumericallyAndQualifiersNaturally() {
        assertTrue(Version.parse("1.10").compareTo(Version.parse("1.9")) > 0);
        assertTrue(Version.parse("1").compareTo(Version.parse("1.0")) < 0);
        assertTrue(Version.parse("1.0-rc2").compareTo(Version.parse("1.0-rc10")) < 0);
    }
}
