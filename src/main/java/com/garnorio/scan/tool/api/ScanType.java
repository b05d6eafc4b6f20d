/*
 * Lists the scan kinds a scan summary reports through its scanType field.
 */
package com.garnorio.scan.tool.api;

public enum ScanType {
	BDIO,
	FS,
	SNIPPET,
	BINARY,
	STRING_SEARCH,
	VULN_IMPACT,
	PACKAGE_MANAGER,
	SIGNATURE,
	INFRASTRUCTURE_AS_CODE,
	CONTAINER,
	SBOM,
	RL
}
