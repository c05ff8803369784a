/*
 * Builds the RMI request objects used to set resource names on one storage system. A single
 * RMIObjectCache, given directly or looked up by serial number, is the factory for both the
 * per-resource name objects and the input wrapper that holds an array of them. Callers build names
 * with getResourceNameRMIobject, then wrap one, a list or an array with getRMISetResourceInput.
 * Creation failures surface as WBEMException with CIM_ERR_FAILED.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.RMIObjectMapping;

import java.rmi.RemoteException;
import java.util.List;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiResourceName;
import lanvivan.common.Robj_interface_RJiSetResourceName_IN;
import lanvivan.serverux.data.SANRmiException;

public class SetResourceNameHelper {

    /**
     * 
     * <code>ResourceType</code> 
     * <p> Enum mapping LDEV to 1 and POOL to 2.  The value of these
     * elements is what the lanvivan expects for the type with respect to the ResourceName object</p>
     */
    public static enum ResourceType  {
        
        /**
         * getValue returns the explicit number, not the ordinal: LDEV has ordinal 0 but value 1.
         */
        LDEV (1),
        POOL (2);
        
        private final int typeVal;
        
        private ResourceType(int val) {
            typeVal = val;
        }
        
        public int getValue() {
            return typeVal;
        }
    };
    

    final RMIObjectCache rmiObj;
    
    /**
     * The serial number becomes its decimal string key, so 10001 looks up "10001"; a mapping whose
     * RMI object is null is rejected by the next constructor.
     */
    public SetResourceNameHelper(int serialNumber) throws WBEMException {
        this(RMIObjectMapping.getRMIObjectMapping(Integer.toString(serialNumber)).getRMIObject());
    }
    
    public SetResourceNameHelper(RMIObjectCache rmiObj) throws WBEMException {
        if(null != rmiObj) {
            this.rmiObj = rmiObj;
        } else {
            throw new WBEMException("RMI Object can not be null");        
        }
    }
    
    /**
     * Copies name, type and ID from data onto a freshly created name object; a SANRmiException is
     * reported with its English message, any other throwable with a generic one.
     */
    public Robj_interface_RJiResourceName getResourceNameRMIobject(final ElementNameData data)
    throws WBEMException {
        try {
            Robj_interface_RJiResourceName resourceName = 
                (Robj_interface_RJiResourceName) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RESOURCENAME);
            resourceName.setName(data.getElementName());
            resourceName.setType(data.getElementType());
            resourceName.setNumber(data.getElementID());
            return resourceName;
        } catch (SANRmiException sri) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, sri.getErrMsgEn(), null, sri);
        } catch (Throwable t) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred building RMI Objects: " + t, null, t);
        }
    }
    
    public RMIObjectCache getRMIObject() {
        return rmiObj;
    }    
    
    public Robj_interface_RJiSetResourceName_IN getRMISetResourceInput(List<Robj_interface_RJiResourceName> resourceNames) 
        throws WBEMException {
        // The list is copied into an exactly sized array; an empty list yields a request carrying
        // an empty array.
        return getRMISetResourceInput(resourceNames.toArray(new Robj_interface_RJiResourceName[resourceNames.size()]));    
    }
    
    public Robj_interface_RJiSetResourceName_IN getRMISetResourceInput(final Robj_interface_RJiResourceName resourceName) 
        throws WBEMException {
        return getRMISetResourceInput(new Robj_interface_RJiResourceName[] {resourceName});   
    }
    
    /**
     * Only RemoteException and SANRmiException are converted here; the array is passed to
     * setResourceName as given, with no checks.
     */
    public Robj_interface_RJiSetResourceName_IN getRMISetResourceInput(Robj_interface_RJiResourceName[] resourceNames) 
            throws WBEMException {
        Robj_interface_RJiSetResourceName_IN setResourceNameIn = null;
        try {
            setResourceNameIn = (Robj_interface_RJiSetResourceName_IN)
                this.rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.SETRESOURCENAME_IN);
        } catch (RemoteException e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
        } catch (SANRmiException e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);    
        } 
        setResourceNameIn.setResourceName(resourceNames);
        return setResourceNameIn;
    }

}
