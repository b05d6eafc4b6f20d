/*
 * Key of a scan node: a node id within the scan identified by a UUID.
 */
package com.garnorio.scan.siggen.api;

import java.util.UUID;

public interface ICompositeNodePk {

	Long getId();

	UUID getScanId();

}
