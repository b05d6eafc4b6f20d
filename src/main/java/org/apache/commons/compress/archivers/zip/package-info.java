/**
 * Treats parameters in this package as non-null unless marked otherwise.
 */
@ParametersAreNonnullByDefault
package org.apache.commons.compress.archivers.zip;

import javax.annotation.ParametersAreNonnullByDefault;
