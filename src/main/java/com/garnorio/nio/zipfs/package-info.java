/**
 * Treats parameters in this package as non-null unless marked otherwise.
 */
@ParametersAreNonnullByDefault
package com.garnorio.nio.zipfs;

import javax.annotation.ParametersAreNonnullByDefault;
