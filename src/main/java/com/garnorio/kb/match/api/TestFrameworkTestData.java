/*
 * Describes one test case: a test name, an artifact given by path and name, file, directory and
 * archive counts, and a list of expected matches. It can be built in code with an empty match list
 * and then filled through addExpectedMatch, or read from JSON with the list supplied.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class TestFrameworkTestData {

    String testName;
    String artifactPath;
    String artifactName;
    int fileCount;
    int dirCount;
    int archiveCount;

    /**
     * Mutable and handed out as-is by getExpectedMatches, so changes made through the getter or
     * the add methods are seen by every holder.
     */
    List<TFExpectedMatch> expectedMatches;

    public TestFrameworkTestData(String testName, String artifactPath, String artifactName, int fileCount, int dirCount,
        int archiveCount) {
        this.testName = testName;
        this.artifactPath = artifactPath;
        this.artifactName = artifactName;
        this.fileCount = fileCount;
        this.dirCount = dirCount;
        this.archiveCount = archiveCount;
        this.expectedMatches = new ArrayList<TFExpectedMatch>();
    }

    @JsonCreator
    public TestFrameworkTestData(@JsonProperty("testName") String testName, @JsonProperty("artifactPath") String artifactPath,
        @JsonProperty("artifactName") String artifactName, @JsonProperty("fileCount") int fileCount,
        @JsonProperty("dirCount") int dirCount, @JsonProperty("archiveCount") int archiveCount,
        @JsonProperty("expectedMatches") List<TFExpectedMatch> expectedMatches) {
        this.testName = testName;
        this.artifactPath = artifactPath;
        this.artifactName = artifactName;
        this.fileCount = fileCount;
        this.dirCount = dirCount;
        this.archiveCount = archiveCount;
        // The list is kept as given; if the JSON omits expectedMatches, it is null and the add
        // methods would throw NullPointerException.
        this.expectedMatches = expectedMatches;
    }

    public void addExpectedMatch(TFExpectedMatch expectedMatch) {
        this.expectedMatches.add(expectedMatch);
    }

    public void addExpectedMatch(List<TFExpectedMatch> expectedMatches) {
        // Appends in the given order and keeps duplicates.
        this.expectedMatches.addAll(expectedMatches);
    }

    public String getTestName() {
        return testName;
    }

    public String getArtifactPath() {
        return artifactPath;
    }

    public String getArtifactName() {
        return artifactName;
    }

    public int getFileCount() {
        return fileCount;
    }

    public int getDirCount() {
        return dirCount;
    }

    public int getArchiveCount() {
        return archiveCount;
    }

    public List<TFExpectedMatch> getExpectedMatches() {
        return this.expectedMatches;
    }

}
