/**
 * Method parameters in this package are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.garnorio.scan.core.nio.file.spi;

import javax.annotation.ParametersAreNonnullByDefault;
