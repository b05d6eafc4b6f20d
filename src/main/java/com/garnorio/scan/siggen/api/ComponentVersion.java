/*
 * Immutable component, module, version and file-name value in which any null argument is replaced
 * by the label "unknown", so no getter ever returns null. IComponentVersionParser.parse returns
 * this type, and componentMatch takes it as input.
 */
package com.garnorio.scan.siggen.api;

import com.google.common.base.Objects;

public class ComponentVersion {
	private final String unknownLabel = "unknown";

	private final String component;

	private final String module;

	private final String version;

	private final String fileName;

	public ComponentVersion(String component, String module, String version, String fileName) {
		super();
		// Example: new ComponentVersion("x", null, "1.0", null) gives module "unknown" and
		// fileName "unknown", while component stays "x".
		this.component = component == null ? unknownLabel : component;
		this.module = module == null ? unknownLabel : module;
		this.version = version == null ? unknownLabel : version;
		this.fileName = fileName == null ? unknownLabel : fileName;
	}

	public String getUnknownLabel() {
		return unknownLabel;
	}

	public String getComponent() {
		return component;
	}

	public String getModule() {
		return module;
	}

	public String getVersion() {
		return version;
	}

	public String getFileName() {
		return fileName;
	}

	@Override
	public String toString() {
		return Objects
				.toStringHelper(this)
				.omitNullValues()
				.add("fileName", fileName)
				.add("unknownLabel", unknownLabel)
				.add("component", component)
				.add("module", module)
				.add("version", version)
				.toString();
	}
}
