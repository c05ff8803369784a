/*
 * Implements the HITACHI_DiskInStorageProduct association between a HITACHI_StorageProduct
 * (Parent) and its HITACHI_DiskProduct entries (Child). Both ends are delegated to
 * instrumentations looked up by class name in the constructor. assocEnumerate and refEnumerate
 * start from one end. From a storage product they hand the work to the disk-product side, filtered
 * by storage-system name; from a disk product they build the one storage-product path directly.
 * enumerate walks every mapped device, collects association results through CallbackIMPL into
 * per-device iterators, then copies them into the caller's iterator. getInstance checks that both
 * referenced ends resolve before building the association instance.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 *	Disk In Storage Product Instrumentation.
 */

public class DiskInStorageProductInstrumentation 
			extends BaseAssocInstrumentation {

	/**
	 * Receives each PDEVInfoEntry and adds one association, either as a path or as a filtered
	 * instance, to its own iterator. It returns false when that iterator is already closed or when
	 * building fails. On failure it stores the exception and closes the iterator, so later entries
	 * are refused too.
	 */
	public class CallbackIMPL<E extends PDEVInfoEntry> extends IteratorCallbackIMPL<E> {

		public CallbackIMPL(CustomCloseableIterator<?> iter, boolean isObjectPath
				, ReferenceInfo refInfo, CIMObjectPath op, String[] propertyList
				, boolean includeClassOrigin, boolean localOnly) {
			
			// This constructor takes propertyList, includeClassOrigin and localOnly in the reverse
			// order from the super call, so callers must follow this signature.
			super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin
					, propertyList);
		}
		
		@Override
		public boolean returnItem(E item) {
			boolean ret = true;
			
			// if iter is closed, possibly the assoc instantiation was aborted
			if(!mIter.isClosed()){
				try{
					PDEVInfoEntry entry = (PDEVInfoEntry) item;
					RMIObjectMapping device = RMIObjectMapping
						.getRMIObjectMapping(entry.getSerialNumber());
					
					// The storage-product end is keyed by the device's model, serial number and
					// vendor, the same triple used in assocEnumerate and refEnumerate.
					CIMObjectPath opStorageProduct = getReference1Instrumentation()
						.generateObjectPath(mOP, device.getModel(), device.getSerialNumber()
								, device.getVendor());
					
					CIMObjectPath opDiskProduct = getReference2Instrumentation()
						.generateObjectPath(mOP, entry);
					
					CIMInstance instAssoc = generateInstance(mOP, mLocalOnly
							, mIncludeClassOrigin, mPropertyList
							, opStorageProduct, opDiskProduct);
						
					if(mIsObjectPath)
						mIter.add(instAssoc.getObjectPath());
					else
						mIter.add(instAssoc.filterProperties(mPropertyList));
					
				}catch(Throwable thrown){
					WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED
							, thrown.toString(), null, thrown);
					mIter.setException(we);
					mIter.close();
					ret = false;
				}
			}else
				ret = false;
			
			return ret;
		}
	}
	
	/**
	 * Reference 1 is the storage product under role "Parent" and reference 2 the disk product
	 * under role "Child". Each end's instrumentation is obtained by its fully qualified class
	 * name.
	 */
	protected DiskInStorageProductInstrumentation(){
		super("HITACHI_DiskInStorageProduct"
			, "HITACHI_StorageProduct", "Parent"
			, BaseInstrumentation.getInstrumentationInstance(
					"com.elbelio.smi.instrumentation.StorageProductInstrumentation")
			, "HITACHI_DiskProduct", "Child"
			, BaseInstrumentation.getInstrumentationInstance(
					"com.elbelio.smi.instrumentation.DiskProductInstrumentation")
		);
	}
	
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter
			, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass
			, String role, String resultRole, boolean includeClassOrigin
			, String[] propertyList, String filterQueryLanguage
			, String filterQuery, boolean continueOnError, boolean isObjectPath)
				throws WBEMException {
		
		try{
			// Cleared only when the work is handed to the disk-product enumerate. This method then
			// calls done only when it added results itself or matched nothing.
			boolean needToCloseIter = true;
			
			if(null != assocName 
			&& "HITACHI_DiskInStorageProduct"
				.equalsIgnoreCase(assocName.getObjectName())){
				
				// A null role or resultRole matches any role. For example, a StorageProduct
				// objectName with role "Parent" and resultRole "Child" takes this branch and
				// yields disk products.
				if(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
				&& (null == role || role.equalsIgnoreCase("Parent"))
				&& (null == resultRole || resultRole.equalsIgnoreCase("Child"))){
					
					// cim assocs disks in storage products when asking for a assocEnumerate for a storage product.
					if( getReference1Instrumentation().instanceExists(objectName)){
						// The storage product's device is resolved from its InstanceID key. Its
						// storage-system name becomes the Name filter for the disk-product
						// enumerate.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
								objectName, "InstanceID"
								, "." , 0);
						
						Hashtable<String, Object> depSearchProps = new Hashtable<String, Object>();
						depSearchProps.put("Name", device.getStorageSystemName());
						
						// refInfo is null here, so the results are plain disk-product paths or
						// instances, not association instances.
						getReference2Instrumentation().enumerate(iter, objectName, false
								, includeClassOrigin, propertyList, filterQueryLanguage
								, filterQuery, continueOnError, isObjectPath
								, depSearchProps, null);
						
						needToCloseIter = false;
					}
				
				}else if(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
					&& (null == role || role.equalsIgnoreCase(getReference2PropertyName()))
					&& (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))
				){
					
					// cim assocs a storage product when asking for a assocEnumerate for a disk in storage product.
					if(getReference2Instrumentation().instanceExists(objectName)){
						// From the disk side the device is resolved from the disk product's Name
						// key. Exactly one storage product is added.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
								objectName, "Name");
						
						if(isObjectPath)
							iter.add(getReference1Instrumentation().generateObjectPath(
									objectName, device.getModel(), device.getSerialNumber()
									, device.getVendor()));
						else
							iter.add(getReference1Instrumentation().generateInstance(
									objectName, false, includeClassOrigin, propertyList
									, device.getModel(), device.getSerialNumber()
									, device.getVendor()));
					}
				}
			}
			// Also reached when nothing matched, for example when the class name or roles fail, so
			// the caller still gets a finished, empty iterator.
			if(null != iter && needToCloseIter)
				iter.done();
		}catch(WBEMException we){
			// The error is stored in iter and also rethrown, so both the iterator's consumer and
			// the direct caller see it.
			if(null != iter){
				iter.setException(we);
				iter.close();
			}
			throw we;
		}catch(Throwable th){
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED
					, th.toString(), null, th);
			if(null != iter){
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op
			, boolean localOnly, boolean includeClassOrigin
			, String[] propertyList, String filterQueryLanguage
			, String filterQuery, boolean continueOnError
			, boolean isObjectPath, Hashtable<String, Object> expectedValues
			, ReferenceInfo refInfo) throws WBEMException {
		
		// The mappings are copied into a list of their own, so the loop below works on a fixed
		// snapshot.
		Collection<RMIObjectMapping> devs = 
				RMIObjectMapping.getAllRMIObjectMappings();
		ArrayList<RMIObjectMapping> devices = new ArrayList<RMIObjectMapping>(devs);
			
		// One iterator per device. Entries for all devices are gathered before any are copied, and
		// the copy then goes device by device in list order.
		List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
		
		try{
			for(RMIObjectMapping device : devices){
				
				CustomCloseableIterator<?> threadIter;
				
				if(isObjectPath)
					threadIter = new CustomCloseableIterator<CIMObjectPath>();
				else
					threadIter = new CustomCloseableIterator<CIMInstance>();
				
				iterList.add(threadIter);
				// The callback writes into threadIter, never into the caller's iter. An error for
				// one device therefore closes only that device's iterator.
				CallbackIMPL<PDEVInfoEntry> callback = new CallbackIMPL<PDEVInfoEntry>(threadIter
						, isObjectPath, refInfo, op, propertyList, includeClassOrigin, localOnly);
				
				PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback);	
					
			}
			
			for(CustomCloseableIterator<?> t : iterList){

				// The cast follows isObjectPath, matching the element type chosen when threadIter
				// was created.
				while(t.hasNext())
					if(isObjectPath)
						iter.add((CIMObjectPath)t.next());
					else
						iter.add((CIMInstance)t.next());
					
			}
		}catch(WBEMException we){
			if(null != iter){
				iter.setException(we);
				iter.close();
			}
			throw we;
		}catch(Throwable th){
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED
					, th.toString(), null, th);
			if(null != iter){
				iter.setException(we);
				iter.close();
			}
			throw we;
		}finally{
			// After an error iter is already closed, so done is skipped and the stored exception
			// stays visible.
			if(null != iter && !iter.isClosed())
				iter.done();
		}
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly
			, boolean includeClassOrigin, String[] propertyList)
				throws WBEMException {
	
			// Both key values are object paths of the two ends. If either is missing, the request
			// ends in CIM_ERR_NOT_FOUND.
			try{
				String pnStorageProduct = getReference1PropertyName();
				CIMObjectPath opStorageProduct = 
					(CIMObjectPath)((op.getKey(pnStorageProduct) != null) 
							? op.getKey(pnStorageProduct).getValue() : null);
				
				String pnDiskProduct = getReference2PropertyName();
				CIMObjectPath opDiskProduct =
					(CIMObjectPath)((op.getKey(pnDiskProduct) != null) 
							? op.getKey(pnDiskProduct).getValue() : null);
				
				if(null != opStorageProduct && null != opDiskProduct){
					// Each end is looked up through its own instrumentation. The association is
					// built from the paths those lookups return, not from the request's paths.
					CIMInstance instStorageProduct = getReference1Instrumentation()
						.getInstance(opStorageProduct, false, true, null);
					
					CIMInstance instDiskProduct = getReference2Instrumentation()
						.getInstance(opDiskProduct, false, true, null);
					
					if(null != instStorageProduct && null != instDiskProduct){
						return generateInstance(op, localOnly, includeClassOrigin
								, propertyList, instStorageProduct.getObjectPath()
								, instDiskProduct.getObjectPath());
					}
				}
						
				// Reached when a key is missing or a lookup returns null.
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND
						, op.toString()); // such instance was not found
			}catch(WBEMException we){
				throw we;
			}catch(Throwable th){
				throw new WBEMException(WBEMException.CIM_ERR_FAILED
						, th.toString(), null, th);
			}
		}
	
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role
			, boolean includeClassOrigin, String[] propertyList
			, String filterQueryLanguage, String filterQuery
			, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		
		try{
			boolean needToCloseIter = true;
			
			if(null != assocName 
			&& "HITACHI_DiskInStorageProduct"
				.equalsIgnoreCase(assocName.getObjectName()))
			{
				String cnStorageProduct = getReference1ClassName();
				String cnDiskProduct = getReference2ClassName();
				String pnStorageProduct = getReference1PropertyName();
				String pnDiskProduct = getReference2PropertyName();
				
				// From the storage-product side, role must be null or match the first reference's
				// property name.
				if(objectName.getObjectName().equalsIgnoreCase(cnStorageProduct)
				&& (null == role || role.equalsIgnoreCase(getReference1PropertyName()))){
					
					CIMInstance instStorageProduct = null;
					// A lookup failure is swallowed, so an unknown storage product gives an empty,
					// finished result rather than an error.
					try{
						instStorageProduct = getReference1Instrumentation()
							.getInstance(objectName, false, false, null);
					}catch(WBEMException we){}
					
					if(null != instStorageProduct){
						// cim assocs disks in storage products when asking for an refEnumerate for a storage product.
						CIMObjectPath opDiskProduct = new CIMObjectPath(objectName.getScheme()
								, objectName.getHost(), objectName.getPort()
								, objectName.getNamespace(), getReference2ClassName()
								, null, objectName.getXmlSchemaName());
						
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
								objectName, "InstanceID"
								, "." , 0);
						
						Hashtable<String, Object> depSearchProps = new Hashtable<String, Object>();
						depSearchProps.put("Name", device.getStorageSystemName());
						
						// ReferenceInfo carries the storage product's path, both role names and
						// this instrumentation, so each disk path can be paired into an
						// association. The request's isObjectPath is kept there, while the disk
						// enumerate itself is asked for paths with an empty property list.
						ReferenceInfo refInfo = new ReferenceInfo(instStorageProduct.getObjectPath()
								, null, pnStorageProduct, pnDiskProduct, false, includeClassOrigin
								, propertyList, isObjectPath, this);
						
						getReference2Instrumentation().enumerate(iter, opDiskProduct, false
								, true, new String[]{}, null, null, continueOnError, true
								, depSearchProps, refInfo);
						
						needToCloseIter = false;
					}
				
				}else if(objectName.getObjectName().equalsIgnoreCase(cnDiskProduct)
					&& (null == role || role.equalsIgnoreCase(pnDiskProduct))
				){
					CIMInstance instDiskProduct = null;
					// As above, a failed lookup yields an empty result instead of an exception.
					try{
						instDiskProduct = getReference2Instrumentation()
							.getInstance(objectName, false, false, null);
					}catch(WBEMException we){}
					
					if(null != instDiskProduct){
						// cim assocs a storage product when asking for an refEnumerate for a disk in storage product.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
								objectName, "Name");
						
						// A disk belongs to one storage product, so a single association path or
						// instance is added.
						CIMObjectPath opStorageProduct = getReference1Instrumentation()
							.generateObjectPath(objectName, device.getModel(), device.getSerialNumber()
									, device.getVendor());
						
						if(isObjectPath)
							iter.add(generateObjectPath(objectName, opStorageProduct
									, instDiskProduct.getObjectPath()));
						else
							iter.add(generateInstance(objectName, false, includeClassOrigin
									, propertyList, opStorageProduct, instDiskProduct.getObjectPath()));
					}
				}
			}
			if(null != iter && needToCloseIter)
				iter.done();
		}catch(WBEMException we){
			if(null != iter){
				iter.setException(we);
				iter.close();
			}
			throw we;
		}catch(Throwable th){
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED
					, th.toString(), null, th);
			if(null != iter){
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	} 
}
