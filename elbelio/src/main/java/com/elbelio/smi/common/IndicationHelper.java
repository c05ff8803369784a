package com.elbelio.smi.common;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.provider.ProviderHandle;

/**
 * Helper for building CIM indication instances (creation, deletion and
 * modification) from source instances.
 */
public class IndicationHelper {

	/**
	 * Default constructor.
	 * 
	 * @param pHandle
	 *            The provider handle associated with this provider
	 * 
	 */
	public IndicationHelper(final ProviderHandle pHandle) {
		mHandle = pHandle;
	}

	/** This provider's handle. */
	ProviderHandle mHandle = null;
	
	// Indication filter types

    /** CN_INST_CREATION */
    public static final String CN_INST_CREATION = "CIM_InstCreation";

    /** CN_INST_DELETION */
    public static final String CN_INST_DELETION = "CIM_InstDeletion";

    /** CN_INST_MODIFICATION */
    public static final String CN_INST_MODIFICATION = "CIM_InstModification";
    
    // Indication property names
    
    /** 
     * The SourceInstance property of an Indication instance holds a new
     * instance for an Inst...ion event. 
     */
    public static final String CPN_SOURCE_INSTANCE = "SourceInstance";
    
    /**
     * The PreviousInstance property of an Indication instance holds an
     * old instance for an Inst...ion event.
     */
    public static final String CPN_PREVIOUS_INSTANCE = "PreviousInstance";
    
    /**
     * The IndicationTime property of an Indication instance.
     */
    public static final String CPN_INDICATION_TIME = "IndicationTime";
    
    /**
     * SourceInstanceModelPath.
     */
    public static final String CPN_SOURCEINSTANCEMODELPATH = "SourceInstanceModelPath";
    


	/**
	 * @param pSourceInstance
	 *            instance
	 * @return an instance of CIM_InstCreation representing an indication of
	 *         instance creation of pSourceInstance
	 */
	public CIMInstance createInstCreationInstance(
			final CIMInstance pSourceInstance) {
		// Returns null, never throws, when the source instance or its object path is null.
		CIMInstance ret = null;
		if (null != pSourceInstance && null != pSourceInstance.getObjectPath()) {
			final CIMObjectPath op = pSourceInstance.getObjectPath();
			// Property order is SourceInstance, IndicationTime, SourceInstanceModelPath. The time
			// is taken when this indication is built, not when the change happened.
			final CIMProperty[] props = {
					new CIMProperty(CPN_SOURCE_INSTANCE, CIMDataType.OBJECT_T,
							pSourceInstance, false),
					new CIMProperty(CPN_INDICATION_TIME,
							CIMDataType.DATETIME_T, new CIMDateTimeAbsolute(),
							false),
					this.getSourceInstanceModelPath(pSourceInstance.getObjectPath(),CN_INST_CREATION)};
			
			// The indication reuses the source's scheme, host, port, namespace and XML schema
			// name. It carries the indication class name and no keys.
			final CIMObjectPath retOp = new CIMObjectPath(op.getScheme(), op
					.getHost(), op.getPort(),
					op.getNamespace(), CN_INST_CREATION, null, op.getXmlSchemaName());
			ret = new CIMInstance(retOp, props);
		}
		return ret;
	}
	

	/**
	 * @param pSourceInstance
	 *            instance
	 * @return an instance of CIM_InstDeletion representing an indication of
	 *         instance deletion of pSourceInstance
	 */
	public CIMInstance createInstDeletionInstance(
			final CIMInstance pSourceInstance) {
		CIMInstance ret = null;
		// Same null rule as creation: a null source or null path gives null.
		if (null != pSourceInstance && null != pSourceInstance.getObjectPath()) {
			final CIMObjectPath op = pSourceInstance.getObjectPath();
			final CIMProperty[] props = {
					new CIMProperty(CPN_SOURCE_INSTANCE, CIMDataType.OBJECT_T,
							pSourceInstance, false),
					new CIMProperty(CPN_INDICATION_TIME,
							CIMDataType.DATETIME_T, new CIMDateTimeAbsolute(),
							false),
					this.getSourceInstanceModelPath(pSourceInstance.getObjectPath(),CN_INST_DELETION)};
			final CIMObjectPath retOp = new CIMObjectPath(op.getScheme(), op
					.getHost(), op.getPort(),
					op.getNamespace(), CN_INST_DELETION, null, op.getXmlSchemaName());
			ret = new CIMInstance(retOp, props);
		}
		return ret;
	}

	/**
	 * @param pSourceInstance
	 *            instance
	 * @param pPreviousInstance
	 *            instance
	 * @return an instance of CIM_InstModification representing an indication of
	 *         instance modification of pSourceInstance
	 */
	public CIMInstance createInstModificationInstance(
			final CIMInstance pSourceInstance,
			final CIMInstance pPreviousInstance) {
		CIMInstance ret = null;
		// A modification also needs the previous instance. If any of the three checks fails, the
		// result is null.
		if (null != pSourceInstance && null != pSourceInstance.getObjectPath()
				&& null != pPreviousInstance) {
			final CIMObjectPath op = pSourceInstance.getObjectPath();
			final CIMProperty[] props = {
					new CIMProperty(CPN_SOURCE_INSTANCE,
							CIMDataType.OBJECT_T, pSourceInstance, false),
					new CIMProperty(CPN_PREVIOUS_INSTANCE,
							CIMDataType.OBJECT_T, pPreviousInstance, false),
					new CIMProperty(CPN_INDICATION_TIME,
							CIMDataType.DATETIME_T, new CIMDateTimeAbsolute(),
							false),
					this.getSourceInstanceModelPath(pSourceInstance.getObjectPath(),CN_INST_MODIFICATION)};
			final CIMObjectPath retOp = new CIMObjectPath(op.getScheme(), op
					.getHost(), op.getPort(),
					op.getNamespace(), CN_INST_MODIFICATION, null, op.getXmlSchemaName());
			ret = new CIMInstance(retOp, props);
		}
		return ret;
	}
	
	 @SuppressWarnings("unchecked")
	private CIMProperty getSourceInstanceModelPath(final CIMObjectPath op,
			                                       final String cimInstClzName){
		 // Builds "//host/namespace:Class.Key1="v1",Key2="v2"". For example, host h, namespace
		 // root/x, class C and one key Id=5 give //h/root/x:C.Id="5". With a null path the value
		 // is just "//".
		 final StringBuilder builder = new StringBuilder("//");
		 if(op!= null){
			 builder.append(op.getHost());
			 builder.append('/');
			 builder.append(op.getNamespace());
			 builder.append(':');
			 builder.append(op.getObjectName());
			 builder.append('.');
			 CIMProperty[] props = op.getKeys();
			 // Each key value goes in as its string form between double quotes, followed by a
			 // comma.
			 for(CIMProperty prop : props){
				 builder.append(prop.getName());
				 builder.append("=\"");
				 builder.append(prop.getValue());
				 builder.append("\",");
			 }
			 // delete the last character (trailing comma, or '.' if there are no keys)
			 builder.deleteCharAt(builder.length()-1);
		 }
		return new CIMProperty(IndicationHelper.CPN_SOURCEINSTANCEMODELPATH,
				CIMDataType.STRING_T,
				builder.toString(),false);
	 }

}
