/**
 * Parameters throughout this package are treated as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.garnorio.nio.tarfs;

import javax.annotation.ParametersAreNonnullByDefault;
