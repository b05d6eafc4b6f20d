package com.garnorio.common.nio.file;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExcludePathMatcherTest {

    @TempDir
    Path base;

    @Test
    void excludesByAnchoredUnanchoredAndPerDirectoryPatterns() throws IOException {
        for (String dir : Arrays.asList("build/out", "src/build", "src/gen", "docs")) {
            Files.createDirectories(base.resolve(dir));
        }
        Files.write(base.resolve("src/.bdignore"), Arrays.asList("# generated code", "/gen/", "*.tmp", "!keep.tmp"));
        PathMatcher matcher = new ExcludePathMatcher.Builder().from(base)
                .exclude("/build/").exclude("target/").exclude("*.log").excludePerDirectory(".bdignore").build();

        // "/build/" is anchored at the base, so only the top-level directory and what it holds go
        assertFalse(matcher.matches(base.resolve("build")));
        assertFalse(matcher.matches(base.resolve("build/out/x.class")));
        assertTrue(matcher.matches(base.resolve("src/build")));
        // unanchored patterns apply at any depth; "target/" only to directories
        assertFalse(matcher.matches(base.resolve("docs/a.log")));
        assertTrue(matcher.matches(base.resolve("docs/target")));
        // patterns of a .bdignore are relative to its directory, and "!" re-includes
        assertFalse(matcher.matches(base.resolve("src/gen/A.java")));
        assertTrue(matcher.matches(base.resolve("docs/gen")));
        assertFalse(matcher.matches(base.resolve("src/x.tmp")));
        assertTrue(matcher.matches(base.resolve("src/keep.tmp")));
        assertTrue(matcher.matches(base.resolve("docs/x.tmp")));
    }
}
