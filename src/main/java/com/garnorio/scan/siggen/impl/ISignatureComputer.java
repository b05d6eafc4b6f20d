/*
 * Contract for computing and storing signatures on a composite element.
 */
package com.garnorio.scan.siggen.impl;

import com.garnorio.scan.siggen.entity.ECompositeElement;

public interface ISignatureComputer {

	void setSignatures(ECompositeElement element);

}
