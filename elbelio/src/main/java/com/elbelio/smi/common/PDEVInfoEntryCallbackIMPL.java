/*
 * Receives PDEVInfoEntry items and, for each one, uses a BaseInstrumentation to add an object
 * path, a reference or a property-filtered CIM instance to the result iterator. Any failure is
 * stored on the iterator, closes it, and stops the producer.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class PDEVInfoEntryCallbackIMPL<E extends PDEVInfoEntry> extends
	IteratorCallbackIMPL<E> {
    
    private boolean includeClassOrigin = false;
    private boolean localOnly = false;
    private BaseInstrumentation theOp = null;
    
    public PDEVInfoEntryCallbackIMPL(final CustomCloseableIterator<?> iter,final boolean isObjectPath,final ReferenceInfo refInfo,final CIMObjectPath op,final String []propertyList,
	    final boolean includeClassOrigin,final boolean localOnly,final BaseInstrumentation diskOp) {
	super(iter,isObjectPath,refInfo,op,localOnly,includeClassOrigin,propertyList);
	this.includeClassOrigin = includeClassOrigin;
	this.localOnly = localOnly;
	this.theOp = diskOp;
    }
    
    /**
     * Lets you control what is returned
     * @return true if you want to continue, false to stop asking
     */
    @Override
    public boolean returnItem(final E item){
	boolean ret = true;
	// A closed iterator returns false, so the producer stops sending items.
	if(!mIter.isClosed())
	    try{
		final PDEVInfoEntry entry = item;
		// Reference info takes priority over object-path mode; full instances are built only when
		// neither applies.
		if(null != mRefInfo) {
		    mRefInfo.addReference(mIter,theOp.generateObjectPath(mOP,entry));
		}
		else if(mIsObjectPath){
		    mIter.add(theOp.generateObjectPath(mOP,entry));
		}
		else{
		    CIMInstance inst = theOp.generateInstance(mOP,localOnly,includeClassOrigin,mPropertyList,entry);
		    // The returned instance should be filtered by the property list.
		    inst =  (inst == null) ? null : inst.filterProperties(mPropertyList);
		    mIter.add(inst);
		}
		
	    } catch(final Throwable thrown){
		// The error is stored on the iterator before it is closed so that its reader can see why
		// the results ended.
		final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,thrown.toString(),null,thrown);
		mIter.setException(we);
		mIter.close();
		ret = false;
	    }
	else
	    ret=false;
	return ret;
    }
}
