/*
 * Records a file's uri together with its sha1 and is the element type of
 * UploadedFileDataContainerView's set. Jackson builds it from JSON through the annotated
 * constructor.
 */
package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Objects;

public class UploadedFileDataView {

    private final String uri;

    private final String sha1;

    /**
     * The parameters come in the order uri then sha1, the reverse of UploadSourceView. The order
     * matters only to callers in code, since Jackson matches by property name.
     */
    @JsonCreator
    public UploadedFileDataView(@JsonProperty("uri") final String uri, @JsonProperty("sha1") final String sha1) {
        this.uri = uri;
        this.sha1 = sha1;
    }

    public String getUri() {
        return uri;
    }

    public String getSha1() {
        return sha1;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, sha1);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof UploadedFileDataView) {
            UploadedFileDataView view = (UploadedFileDataView) obj;
            return Objects.equals(uri, view.getUri()) && Objects.equals(sha1, view.getSha1());
        }
        return false;
    }

    @Override
    public String toString() {
        // Lists both fields by name; for example, uri a and sha1 b print as
        // UploadedFileDataView{uri=a, sha1=b}.
        return MoreObjects.toStringHelper(getClass()).add("uri", uri).add("sha1", sha1).toString();
    }

}
