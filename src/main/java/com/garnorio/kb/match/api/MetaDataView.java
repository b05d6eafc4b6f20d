/*
 * Holds a single href, built either from a string or through a Builder that the Jackson creator
 * receives as the "href" value. setHref rejects null, but Builder(String) and the String
 * constructor accept it. configure hands the builder to a function and returns that function's
 * result, allowing chained setup.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.function.Function;

public class MetaDataView {

	private final String href;

	@JsonCreator
	public MetaDataView(@JsonProperty("href") Builder builder) {
		this.href = builder.href;
	}

	public MetaDataView(@JsonProperty("href") String href) {
		this.href = href;
	}

	public String getHref() {
		return this.href;
	}

	public static Builder getBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private String href;

		private Builder() {
		}

		public Builder(String href) {
			this.href = href;
		}

		public Builder setHref(final String centralUrl) {
			this.href = Objects.requireNonNull(centralUrl);
			return this;
		}

		public Builder configure(final Function<Builder, Builder> configurer) {
			Objects.requireNonNull(configurer);
			return configurer.apply(this);
		}

		public MetaDataView build() {
			return new MetaDataView(this);
		}

		public String getHref() {
			return href;
		}
	}
}
