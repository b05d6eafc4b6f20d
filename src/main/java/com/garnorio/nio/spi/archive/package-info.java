/**
 * Makes parameters in this package non-null by default for nullness-aware tools.
 */
@ParametersAreNonnullByDefault
package com.garnorio.nio.spi.archive;

import javax.annotation.ParametersAreNonnullByDefault;
