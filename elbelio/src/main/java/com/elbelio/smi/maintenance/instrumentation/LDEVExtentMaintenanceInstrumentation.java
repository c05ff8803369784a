/*
 * Serves CIM instances and object paths for LDEV extent maintenance data, building one per
 * DeviceNumber, and turns cache add, delete and modify callbacks into indications. enumerate
 * passes an LDEVCallback to DeviceNumber.getDNs, which feeds each device number into returnItem.
 * returnItem adds a reference, an object path or a full instance to the shared closeable iterator.
 * getInstance resolves the InstanceID key back to a DeviceNumber and builds the instance the same
 * way. processIndicationFilter sets per-kind listen flags, and the cacheItem methods do nothing
 * unless isListening() is true.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.maintenance.common.LDEVInfoDatabaseValidator;
import com.elbelio.smi.maintenance.common.MPBladeLocation;
import com.elbelio.smi.maintenance.common.ResourceGroupInfo;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

public class LDEVExtentMaintenanceInstrumentation extends BaseInstrumentation implements CacheUpdateNotifier {

	/**
	 * Receives device numbers one at a time during enumeration and writes each into the inherited
	 * iterator, using the inherited reference info and request options.
	 */
	private class LDEVCallback<E extends DeviceNumber> extends IteratorCallbackIMPL<E>  {

		protected LDEVCallback(	CustomCloseableIterator<?>	iter,
								boolean						isObjectPath,
								ReferenceInfo				refInfo,
								CIMObjectPath 				op,
								boolean 	  				localOnly,
								boolean 					includeClassOrigin,
								String[]		  			propertyList ) {
			super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
		}

		@Override
		public boolean returnItem (E item) {
			// Returns false only when the iterator is already closed. A failure while building one
			// item is stored on the iterator as CIM_ERR_FAILED and closes it, but this call still
			// returns true, so only the next call reports false.
			boolean ret = true;

			if ( mIter.isClosed() ) {
				//
				//	iterator no longer accepting objects
				//
				ret = false;
			} else {
				try {
					DeviceNumber dn		= item;

					// A reference request takes precedence over isObjectPath; only without one
					// does the flag choose between bare paths and full instances.
					if	( null != mRefInfo ) {
						mRefInfo.addReference(mIter, generateObjectPath(mOP, dn));
					} else if ( mIsObjectPath ) {
						mIter.add(generateObjectPath(mOP, dn));
					} else {
						mIter.add(generateInstance(mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList, dn));
					}
				} catch (Exception e) {
					WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
					mIter.setException(we);
					mIter.close();
				}
			}

			return ret;
		}
	}

	// ***********************************************************************************
	//													CacheUpdateNotifier Implementation
	// ***********************************************************************************

	public <T extends Serializable> void cacheItemAdded(T pObj) {
		// Builds the added object's instance against a path made from the server host and
		// implementation namespace, then wraps it in a creation indication and delivers it.
		// Throwable is caught and logged, so no failure reaches the caller.
		if ( isListening() ) {
			try {
				//	The second to last parameter of the CIMObjectPath constructor is the
				//	ClassName of the underlying object this class represents.
				CIMObjectPath	op				= new CIMObjectPath(null,
																	JServerProperties.getServerHost(),
																	null,
																	ProviderLibs.getImplementationNamespace(),
																	"HITACHI_LDEVExtentMaintenance",
																	null,
																	"http://schemas.elbelio.com/wbem/wsman/1/vsp");
				CIMInstance		sourceInstance	= generateInstance(op, true, true, null, pObj);
				IndicationHelper 	helper			= new IndicationHelper(mHandle);
				CIMInstance 		indication		= helper.createInstCreationInstance(sourceInstance);
				mHandle.deliverEvent(indication, null);
			} catch( Throwable t ) {
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_LDEVExtentMaintenance " +
						"added indication instance", t);
			}
		}
	}

	public <T extends Serializable> void cacheItemDeleted(T pObj) {
		// Same steps as cacheItemAdded, but the instance built from the passed object is wrapped
		// in a deletion indication.
		if ( isListening() ) {
			try {
				//	The second to last parameter of the CIMObjectPath constructor is the
				//	ClassName of the underlying object this class represents.
				CIMObjectPath	op				= new CIMObjectPath(null,
																	JServerProperties.getServerHost(),
																	null,
																	ProviderLibs.getImplementationNamespace(),
																	"HITACHI_LDEVExtentMaintenance",
																	null,
																	"http://schemas.elbelio.com/wbem/wsman/1/vsp");
				CIMInstance		sourceInstance	= generateInstance(op, true, true, null, pObj);
				IndicationHelper 	helper			= new IndicationHelper(mHandle);
				CIMInstance 		indication		= helper.createInstDeletionInstance(sourceInstance);
				mHandle.deliverEvent(indication, null);
			} catch( Throwable t ) {
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_LDEVExtentMaintenance " +
						"deleted indication instance", t);
			}
		}
	}

	public <T extends Serializable> void cacheItemModified(T pObj) {
		if ( isListening() ) {
			try {
				//	the object pObj is the old object values ...
				DeviceNumber	dn = (DeviceNumber)pObj;
				// pObj carries the old values, so the current state is fetched again by its device
				// number string; the two are only compared when that lookup finds something.
				DeviceNumber	newDN = DeviceNumber.find(dn.getDNAsString(), RMIObjectMapping.getEmbeddedRMIObjectMapping().getRMIObject());

				//	Check to see if newDN is NULL. This check can make sure the volume
				//	exist into the storage system, otherwise it will throw NullPointerException
				if(newDN != null){
					//	...	And then we can compare them
					//	The second to last parameter of the CIMObjectPath constructor is the
					//	ClassName of the underlying object this class represents.
					CIMObjectPath	op				= new CIMObjectPath(null,
																		JServerProperties.getServerHost(),
																		null,
																		ProviderLibs.getImplementationNamespace(),
																		"HITACHI_LDEVExtentMaintenance",
																		null,
																		"http://schemas.elbelio.com/wbem/wsman/1/vsp");
					// Both instances use the same base path. The previous one is built with
					// localOnly false and the current one with true, and the helper pairs them as
					// current and previous.
					CIMInstance		prevInstance	= generateInstance(op, false, true, null, pObj);
					CIMInstance		sourceInstance	= generateInstance(op, true, true, null,newDN);
					IndicationHelper 	helper			= new IndicationHelper(mHandle);
					CIMInstance 		indication		= helper.createInstModificationInstance(sourceInstance,
																								prevInstance);
					mHandle.deliverEvent(indication, null);
				}else{
					//	The volume no longer exists, so only log a message
					mLogger.severe("Unable to find a volume that with Device ID: " + dn.getDNAsString());

				}
			} catch( Throwable t ) {
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_LDEVExtentMaintenance " +
						"modified indication instance", t);
			}
		}
	}

	public void enumerate (	CustomCloseableIterator<?>		iter,
							CIMObjectPath 					op,
							boolean 						localOnly,
							boolean 						includeClassOrigin,
							String[]		  				propertyList,
							String							filterQueryLanguage,
							String							filterQuery,
							boolean							continueOnError,
							boolean 						isObjectPath,
							Hashtable<String, Object>		expectedValues,
							ReferenceInfo					refInfo ) throws WBEMException {
		try {
			String expDevID = null;

			if ( expectedValues != null ) {
				// Only a DeviceID entry narrows the enumeration. A map without one is logged and
				// the enumeration runs unfiltered with expDevID null. A non-String value fails the
				// cast and ends up as CIM_ERR_FAILED.
				expDevID	= (String)expectedValues.get("DeviceID");
				if ( expDevID == null ) {
					mLogger.warning("ExpectedValues contains unknown values: " + expectedValues.toString());
				}
			}

			LDEVCallback<DeviceNumber> callback = new LDEVCallback<DeviceNumber>(iter, isObjectPath, refInfo, op,
					localOnly, includeClassOrigin, propertyList);

			// The fourth argument is false only for an empty property list; a null list (all
			// properties) or any named property gives true.
			DeviceNumber.getDNs(RMIObjectMapping.getEmbeddedRMIObjectMapping().getRMIObject(),
								callback,
								isObjectPath,
								(null == propertyList) || ( propertyList.length > 0 ),
								expDevID,
								-1,
								-1,
								-1);
		} catch(WBEMException we) {
			// Every failure sets the exception on the iterator and closes it before rethrowing, so
			// both the iterator's consumer and the caller see the error. Non-WBEM errors are first
			// wrapped as CIM_ERR_FAILED.
			if ( (null != iter) ) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} catch(Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);

			if ( (null != iter) ) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		}
	}

	public CIMInstance generateInstance (	CIMObjectPath 	p,
											boolean 		localOnly,
											boolean 		includeClassOrigin,
											String[]		propList,
											Object ... 		o ) throws Exception {
		// The object should be a DeviceNumber object
		if(o.length!=1){
			// Zero or several objects are rejected here. A single object of another type fails at
			// the cast below, which is outside the try, so that error is not wrapped.
			throw new IllegalArgumentException(ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT + " " + "HITACHI_LDEVExtentMaintenance");
		}

		//	Place the only element from o in a more useful variable
		DeviceNumber dn = (DeviceNumber)o[0];

		CIMInstance ret = null;

		try {
			CIMObjectPath op				= generateObjectPath(p,o);
			// keys[0] is the single InstanceID key built by generateObjectPath, and it becomes the
			// first property of the instance.
			CIMProperty<?>[] keys			= op.getKeys();

			String				encryption			= null;
			String				encryptionKey		= null;

			//getNumOfCylinders return -1 when the number of cylinders couldn't be retrieve.
			UnsignedInteger64 	volSizeCylinders	= null;
			long numOfCylinders = dn.getNumOfCylinders();
			// Zero and above are wrapped as an unsigned 64-bit value, so 1113 becomes 1113. Any
			// negative count leaves NumberOfCylinders null.
			if(numOfCylinders > -1){
				volSizeCylinders	= new UnsignedInteger64(BigInteger.valueOf(numOfCylinders));
			}

			//
			//	encryption/encryptionKey is only set for Hitachi or HP systems
			//
			if ( ! RMIObjectMapping.getEmbeddedRMIObjectMapping().isHitachiSystem() && ! isHPSystem() ) {
				//	For other systems both values stay null in the generated instance.
			} else {
				// When the vendor check passes, an encrypted LDEV reports its key number as text,
				// so key 3 gives "3". An unencrypted one reports "Disable" for both properties.
				if ( dn.isBEncrypt() ) {
					encryption		= "Enable";
					encryptionKey	= String.valueOf(dn.getByEncryptKey());
				} else {
					encryption		= "Disable";
					encryptionKey	= "Disable";
				}
			}

			//
			//	current/setting MP blades
			//
			String currentBladeLocString = "UNKNOWN";
			String settingBladeLocString = "UNKNOWN";

			// The id is narrowed to short before the -1 test. An absent id, or one with no
			// matching MPBladeLocation, leaves CurrentMPBlade as "UNKNOWN".
			short currentMPBladeID = (short)dn.getByCurrentMPBladeID();
			if ( -1 != currentMPBladeID ) {
				MPBladeLocation currentBladeLocation = MPBladeLocation.find(currentMPBladeID);
				if ( null != currentBladeLocation ) {
					currentBladeLocString = currentBladeLocation.getBladeLocation();
				}

			}

			// Same lookup for the user-set blade, which feeds SettingMPBlade.
			short userMPBladeID = (short)dn.getByUserMPBladeID();
			if ( -1 != userMPBladeID ) {
				MPBladeLocation settingBladeLocation = MPBladeLocation.find(userMPBladeID);
				if ( null != settingBladeLocation ) {
					settingBladeLocString = settingBladeLocation.getBladeLocation();
				}
			}

			//
			//	Allocated state of the LDEV
			//
			Boolean isAllocated = ProviderLibs.isLDevAllocated( dn );

			//
			// Check if the database is Oracle enabled.
			//
			LDEVInfoDatabaseValidator oracleCheck = LDEVInfoDatabaseValidator.find(dn.getLdkc(), dn.getCu(), dn.getLdev());

			String isOracle = null;
			// OracleCheck becomes "On" or "Off" from the validator found by LDKC, CU and LDEV
			// numbers. The log message formats those three with %d, so they must be integral
			// values.
			if (oracleCheck != null) { 
				isOracle = oracleCheck.isOracleCheck() ? "On" : "Off";
			} else {
				String msg = String.format("Unable to find DBValidator, DKC: %d, CU: %d, LDEV: %d", dn.getLdkc(), dn.getCu(), dn.getLdev());
				mLogger.severe(msg);
				//	The OracleCheck property is left as null.
			}
			
			//
			//	ResourceGroupID
			//
			UnsignedInteger64 rsgID		= null;
			String rsgName				= null;

	    	// The resource group is looked up by the raw device number. When none matches, both
	    	// ResourceGroupID and ResourceGroupName stay null and only a warning is logged.
	    	ResourceGroupInfo rsg  		=  ResourceGroupInfo.find(dn.getDn());

			if (rsg != null) {
	    		rsgID			= new UnsignedInteger64(BigInteger.valueOf(rsg.getId()));
	    		rsgName			= rsg.getNickName();
	    	} else {
                 mLogger.warning("Unable to find ResourceGroupInfo that matches: " + dn);
			}

			// The order is fixed, with the key first and then the LDEV fields. Values left null
			// above become properties with no value rather than being dropped.
			CIMProperty<?>[] props		=	{	keys[0],
												new CIMProperty<String>("LDEVID", CIMDataType.STRING_T, dn.getLDEVIDString(), false),
												new CIMProperty<String>("LDEVEmulationType", CIMDataType.STRING_T, dn.getEmulationType(), false),
												new CIMProperty<String>("LDEVType", CIMDataType.STRING_T, dn.getVolTypeAsString(), false),
												new CIMProperty<String>("LDEVAttribute", CIMDataType.STRING_T, dn.getAttribute(), false),
												new CIMProperty<UnsignedInteger64>("NumberOfCylinders", CIMDataType.UINT64_T, volSizeCylinders, false),
												new CIMProperty<Boolean>("CVS", CIMDataType.BOOLEAN_T, dn.isBCvsVolume(), false),
												new CIMProperty<String>("CurrentMPBlade", CIMDataType.STRING_T, currentBladeLocString, false),
												new CIMProperty<String>("SettingMPBlade", CIMDataType.STRING_T, settingBladeLocString, false),
												new CIMProperty<String>("Encryption", CIMDataType.STRING_T, encryption, false),
												new CIMProperty<String>("EncryptionKey", CIMDataType.STRING_T, encryptionKey, false),
												new CIMProperty<String>("Allocated", CIMDataType.STRING_T, isAllocated.toString(), false),
												new CIMProperty<String>("OracleCheck", CIMDataType.STRING_T, isOracle, false),
												new CIMProperty<UnsignedInteger64>("ResourceGroupID", CIMDataType.UINT64_T, rsgID, false),
												new CIMProperty<String>("ResourceGroupName", CIMDataType.STRING_T, rsgName, false)
												};
			//	create the instance we are to return ...
			ret = new CIMInstance(op, props);
		} catch( Throwable th ) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		return ret;
	}

	/**
	 * Keeps the scheme, host, port, namespace and XML schema name of the incoming path, but
	 * replaces the class name and keys with one InstanceID key holding the device number string.
	 */
	public CIMObjectPath generateObjectPath (	CIMObjectPath 	op,
												Object ... 		o ) throws Exception {
		//	The object should be a DeviceNumber object
		if(o.length!=1){
			throw new IllegalArgumentException(ProviderConstants.GENERATE_OBJECTPATH_ILLEGAL_ARGUMENT + " " + "HITACHI_LDEVExtentMaintenance");
		}

		DeviceNumber dn = (DeviceNumber)o[0];

		CIMObjectPath ret = null;

		try {
			CIMProperty<?>[] keys = { new CIMProperty<String>(	"InstanceID",
																CIMDataType.STRING_T,
																dn.getDNAsString(),
																true ) };
			ret = new CIMObjectPath(op.getScheme(),
									op.getHost(),
									op.getPort(),
									op.getNamespace(),
									"HITACHI_LDEVExtentMaintenance",
									keys,
									op.getXmlSchemaName());
		} catch( Throwable th ) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		return ret;
	}

	/**
	 * A missing or null InstanceID, or one DeviceNumber.find cannot resolve, gives
	 * CIM_ERR_NOT_FOUND. That exception passes through the first catch unchanged, while any other
	 * error becomes CIM_ERR_FAILED.
	 */
	public CIMInstance getInstance (	CIMObjectPath op,
										boolean localOnly,
										boolean includeClassOrigin,
										String[] propertyList ) throws WBEMException {
		try {
			String cvInstanceID	= ( null != op.getKey("InstanceID") ) ? (String)op.getKey("InstanceID").getValue() : null;

			if ( null != cvInstanceID ) {
				DeviceNumber dn  = DeviceNumber.find(cvInstanceID, RMIObjectMapping.getEmbeddedRMIObjectMapping().getRMIObject());

				if ( null != dn ) {
					return generateInstance(op, localOnly, includeClassOrigin, propertyList, dn);
				}
			}

			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
		} catch(WBEMException we) {
			throw we;
		} catch( Throwable th ) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	/**
	 * True only in the switch's middle case. The first case, any other vendor, or a missing
	 * embedded mapping all give false.
	 */
	private boolean isHPSystem() throws WBEMException {
		boolean	ret	= false;

		if ( RMIObjectMapping.getEmbeddedRMIObjectMapping() != null ) {
			switch ( RMIObjectMapping.getEmbeddedRMIObjectMapping().getRMIObject().smisGetVendor() ) {
			case HITACHI:
				ret	= false;
				break;
			case HP:
				ret	= true;
				break;
			default:
				ret	= false;
				break;
			}
		}

		return ret;
	}

	/**
	 * Queries are matched whole and case-insensitively against the three filter strings, and any
	 * other query changes no flag. isListening() is read before and after the change, so
	 * CacheUpdater registration happens only when it turns true and unregistration only when it
	 * turns false. If it was already true, enabling another kind registers nothing new.
	 */
	public void processIndicationFilter(String query, boolean startListening) {
		boolean oldListenState	= isListening();

		if ( "SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_LDEVExtentMaintenance".equalsIgnoreCase(query) ) {
			if ( startListening ) {
				setListen4InstAdd(true);
			} else {
				setListen4InstAdd(false);
			}
		} else if ( "SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_LDEVExtentMaintenance".equalsIgnoreCase(query) ) {
			if ( startListening ) {
				setListen4InstDel(true);
			} else {
				setListen4InstDel(false);
			}
		} else if ( "SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_LDEVExtentMaintenance".equalsIgnoreCase(query) ) {
			if ( startListening ) {
				setListen4InstMod(true);
			} else {
				setListen4InstMod(false);
			}
		}

		if ( ! oldListenState && isListening() ) {
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.LDEV, this, null);
		} else if ( oldListenState && ! isListening() ) {
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.LDEV, this, null);
		}
	}
}
