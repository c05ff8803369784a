/*
 * Declares one callback that adds a reference for an object path to an iterator, using the given
 * reference information.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ReferenceInfo;

import javax.cim.CIMObjectPath;

public interface ReferenceInterface {
    public void AddReference(CustomCloseableIterator<?> iter, CIMObjectPath op, ReferenceInfo refInfo);
}
