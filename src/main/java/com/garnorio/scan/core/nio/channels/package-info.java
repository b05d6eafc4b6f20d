/**
 * Parameters in this package are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.garnorio.scan.core.nio.channels;

import javax.annotation.ParametersAreNonnullByDefault;
