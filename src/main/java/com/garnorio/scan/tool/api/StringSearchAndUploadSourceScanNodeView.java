/*
 * Pairs an optional string-search node view with an optional upload source view. Either
 * constructor argument may be null. Both are wrapped with Optional.ofNullable, so the getters
 * return empty Optionals instead of null, and equals and hashCode compare those Optionals.
 */
package com.garnorio.scan.tool.api;

import java.util.Objects;
import java.util.Optional;

public class StringSearchAndUploadSourceScanNodeView {
	private final Optional<StringSearchScanNodeView> stringSearchScanNodeView;
	private final Optional<UploadSourceView> uploadSourceView;

	public StringSearchAndUploadSourceScanNodeView(StringSearchScanNodeView licenseSearchScanNodeView, UploadSourceView uploadSourceView) {
		this.stringSearchScanNodeView = Optional.ofNullable(licenseSearchScanNodeView);
		this.uploadSourceView = Optional.ofNullable(uploadSourceView);
	}

	public Optional<StringSearchScanNodeView> getStringSearchScanNodeView() {
		return stringSearchScanNodeView;
	}

	public Optional<UploadSourceView> getUploadSourceView() {
		return uploadSourceView;
	}

	@Override
	public int hashCode() {
		return Objects.hash(getStringSearchScanNodeView(), getUploadSourceView());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof StringSearchAndUploadSourceScanNodeView) {
			StringSearchAndUploadSourceScanNodeView view = (StringSearchAndUploadSourceScanNodeView) obj;
			return Objects.equals(getStringSearchScanNodeView(), view.getStringSearchScanNodeView()) &&
					Objects.equals(getUploadSourceView(), view.getUploadSourceView());
		}
		return false;
	}

}
