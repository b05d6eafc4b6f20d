/*
 * Checks how hierarchical identifiers parse archive-entry URIs, climb back to their archive, sort
 * in pre-order and relativize paths. An entry is written as a scheme prefix, the percent-encoded
 * archive URI and the entry path after '#'.
 */
package com.garnorio.common.value;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class HIDTest {

    private static final HID ARCHIVE = HID.from("file:/scan/lib/a.zip");

    @Test
    void archiveEntriesParseInBothIdentifierFormsAndClimbToTheArchive() {
        HID entry = HID.from("zip:file:%2Fscan%2Flib%2Fa.zip#dir/c.txt");

        assertEquals(HID.from("zip:file:%2Fscan%2Flib%2Fa.zip#/dir/c.txt"), entry);
        assertEquals("c.txt", entry.getName());
        assertEquals("/dir/c.txt", entry.getPath());
        assertEquals(ARCHIVE, entry.getContainer());
        // Two parent steps from dir/c.txt reach the archive root "/". The root's parent is the
        // archive file itself, not the directory that holds it.
        HID root = entry.getParent().getParent();
        assertTrue(root.isRoot());
        assertEquals(ARCHIVE, root.getParent());
        assertEquals(entry, HID.from(entry.toUriString()));
        // "." segments and trailing slashes name the same entry
        assertEquals(entry.getParent(), HID.from("zip:file:%2Fscan%2Flib%2Fa.zip#./dir/"));
    }

    @Test
    void preOrderPutsEachArchiveBeforeItsEntriesAndTheirSiblingsAfter() {
        HID scan = HID.from("file:/scan");
        HID lib = HID.from("file:/scan/lib");
        HID root = HID.from("zip:file:%2Fscan%2Flib%2Fa.zip#/");
        HID entry = HID.from("zip:file:%2Fscan%2Flib%2Fa.zip#x.txt");
        HID sibling = HID.from("file:/scan/lib/b.txt");
        List<HID> sorted = new ArrayList<>(Arrays.asList(sibling, entry, root, ARCHIVE, lib, scan));

        // Expected order: each directory comes before its contents, and the archive comes before
        // its root and entries. b.txt, a sibling of a.zip, sorts after every entry inside a.zip.
        sorted.sort(HID.preOrder());

        assertEquals(Arrays.asList(scan, lib, ARCHIVE, root, entry, sibling), sorted);
    }

    @Test
    void relativizesOnlyWhatLiesBelowInTheSameContainer() {
        HID scan = HID.from("file:/scan/");

        assertEquals("lib/a.zip", scan.getRelativizedPath(ARCHIVE));
        assertEquals("", scan.getRelativizedPath(HID.from("file:/scan")));
        // The text /scanner starts with /scan, but the path does not lie below it, so no path is
        // returned.
        assertNull(scan.getRelativizedPath(HID.from("file:/scanner/x")));
        // No path is returned because the entry lies inside the archive, which is a different
        // container from the scan directory.
        assertNull(scan.getRelativizedPath(HID.from("zip:file:%2Fscan%2Flib%2Fa.zip#x.txt")));
    }
}
