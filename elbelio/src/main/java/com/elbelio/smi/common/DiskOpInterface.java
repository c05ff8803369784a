/*
 * Declares a single operation that builds a disk CIM instance for an object path. It takes the
 * usual property-selection flags plus a PDEVInfoEntry from the caller.
 */
package com.elbelio.smi.common;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public interface DiskOpInterface {
	CIMInstance getDiskInstance(CIMObjectPath cop,
								boolean localOnly,                     
								boolean includeClassOrigin,            
								String[] propertyList,                  
								PDEVInfoEntry pdevInfo) throws WBEMException;
}
