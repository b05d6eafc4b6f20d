/**
 * Treats method parameters in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.garnorio.scan.core.nio.file;

import javax.annotation.ParametersAreNonnullByDefault;
