/*
 * Exposes spare drive data read through MaintenanceUtils.getSpareDriveInfo as
 * HITACHI_SpareDriveMaintenance CIM objects. enumerate fetches a list of SpareDriveInfo records
 * and turns each one into a reference, an object path or a full instance. getInstance parses the
 * InstanceID key back into cdev and rdev and asks for that single record. generateObjectPath
 * builds the one InstanceID key through createInstanceID, and generateInstance reuses that key as
 * its first property, so both forms of a record carry the same ID.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.maintenance.common.MaintenanceUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * This class is the instrumentation for the HITACHI_SpareDriveMaintenance CIM class.  It is responsible for
 * returning instances, object paths and enumerations of objects of type HITACHI_SpareDriveMaintenance.
 *
 */
public class SpareDriveMaintenanceInstrumentation extends BaseInstrumentation
{
	/**
	 * This expected number of instanceID elements.
	 */
	private static final int NUM_INSTANCEID_ELEMENTS = 5;

	/**
	 * This class is a simple helper class used to return the spare drive information from the hardware.
	 *
	 */
	public class SpareDriveInfo
	{
		/**
		 * Each record holds the values for one spare drive: cdev and rdev form the tail of the
		 * instance ID and fill CDEVNumber and RDEVNumber, and spare becomes the Status string.
		 */
		private int cdev;
		private int rdev;
		private String spare;
		
		public SpareDriveInfo(int cdev,int rdev,String spare)
		{
			this.cdev = cdev;
			this.rdev = rdev;
			this.spare = spare;
		}

		/** @return the cdev
		 */
		public final int getCdev()
		{
			return this.cdev;
		}

		/** @return the rdev
		 */
		public final int getRdev()
		{
			return this.rdev;
		}

		/** @return the spare
		 */
		public final String getSpare()
		{
			return this.spare;
		}

		/** Sets the cdev elements value
		 * @param cdev
		 */
		protected final void setCdev(int cdev){this.cdev = cdev;}
		
		/** Sets the rdev elements value
		 * @param rdev
		 */
		protected final void setRdev(int rdev){this.rdev = rdev;}

		/** Sets the spare elements value
		 * @param spare
		 */
		protected final void setSpare(String spare){this.spare = spare;}
	}
	
	/**
	 * This static method helps out when constructing instanceIDs.
	 * @param cdev
	 * @param rdev
	 * @return The constructed instance ID.
	 */
	public static String createInstanceID(int cdev,int rdev) throws WBEMException
	{
		// Zero is accepted for both numbers; any negative value skips the builder and reaches the
		// plain WBEMException below.
		if(cdev > -1 && rdev > -1)
		{
			try
			{
				// With system name S, cdev 2 and rdev 5, the result is the class prefix, S, 2 and
				// 5 joined by ID_SEPERATOR_AS_CHAR in that order; getInstance reads cdev and rdev
				// back from the last two tokens.
				StringBuilder ret = new StringBuilder("HITACHI_StorageSystem");
				ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
				// Any exception from the mapping lookup is wrapped as CIM_ERR_FAILED, with the
				// cause kept.
				ret.append(RMIObjectMapping.getEmbeddedRMIObjectMapping().getStorageSystemName());
				ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
				ret.append(cdev);
				ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
				ret.append(rdev);
				return ret.toString();
			}
			catch(Exception e){throw new WBEMException(WBEMException.CIM_ERR_FAILED,"Exception getting instance ID: " + e,null,e);}
		}
		throw new WBEMException("cdev(" + cdev + ") & rdev(" + rdev + ") must be greater then 0");
	}

	/**
	 * This static method splits the instanceID string into its elements.
	 * There should be 5 tokens.
	 *
	 * @param instanceID
	 * @return The array that contains the parsed strings.
	 * @throws WBEMException
	 */
	public static String[] parseInstanceID(String instanceID) throws WBEMException
	{
        if(null != instanceID)
        {
        	// Splitting is on "." only, and StringTokenizer drops empty tokens, so "a..b" yields
        	// two tokens. A null ID or any count other than five ends in
        	// CIM_ERR_INVALID_PARAMETER.
        	StringTokenizer tokenizer = new StringTokenizer(instanceID,".");
        	int tokCount = tokenizer.countTokens();
        	if(tokCount == NUM_INSTANCEID_ELEMENTS)
            {
                String[] ret = new String[NUM_INSTANCEID_ELEMENTS];
                for(int x = 0;x < NUM_INSTANCEID_ELEMENTS;x++)
                {
                    ret[x] = tokenizer.nextToken();
                }
                return ret;
            }
        }
        throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER,"Invalid instanceID value for SpareDriveMaintenance: " + instanceID);
	}

	@Override
     public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,boolean isObjectPath,Hashtable<String,Object> expectedValues,ReferenceInfo refInfo)
        throws WBEMException
    {
        try
        {
        	// Both numbers stay at -1 for enumeration and are passed unchanged to
        	// getSpareDriveInfo, whereas getInstance passes numbers parsed from an ID.
        	int rdev = -1;
        	int cdev = -1;
        	
        	ArrayList<SpareDriveInfo> elements = MaintenanceUtils.getSpareDriveInfo(this,cdev,rdev);
        	// A null list yields no objects, but the finally block still marks the iterator done.
        	if(elements != null)
        	{
        		for(SpareDriveInfo element:elements)
        		{
        			// A non-null refInfo takes priority over isObjectPath, so in an association
        			// call only the reference is recorded, even when full instances were asked
        			// for.
        			if(null != refInfo)
                    {
                        CIMObjectPath retOP = generateObjectPath(op,element);
                        refInfo.addReference(iter,retOP);
                    }
                    else if(isObjectPath)
                    {
                        CIMObjectPath obj = generateObjectPath(op,element);
                        iter.add(obj);
                    }
                    else
                    {
                        CIMInstance inst = generateInstance(op,localOnly,includeClassOrigin,propertyList,element);
                        iter.add(inst);
                    }
        		}
        	}
        }
        catch(WBEMException we)
        {
            // The exception is stored on the iterator and the iterator is closed before
            // rethrowing, so a consumer reading from it also sees the failure.
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch(Throwable th)
        {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);

            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        finally
        {
        	// This runs on success and on failure alike; the isDone check avoids finishing an
        	// iterator that is already done.
        	if (iter != null && !iter.isDone())
        	{
        		iter.done();
        	}
        }
    }

	/**
	 * Creates an instance object based on the values the user passed in.
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateInstance(javax.cim.CIMObjectPath,boolean,boolean,String[],Object...)
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath p,boolean localOnly,boolean includeClassOrigin,String[] propList,Object... o)
		throws Exception
	{
		// Exactly one argument is expected, and it must be a SpareDriveInfo. Any other count is
		// rejected here, and a wrong type fails at the cast outside the try.
		if(o.length != 1)
		{
			throw new IllegalArgumentException(ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT + " " + "HITACHI_SpareDriveMaintenance");
		}

		SpareDriveInfo info = (SpareDriveInfo)o[0];
		CIMInstance ret = null;
		try
		{
			CIMObjectPath op = generateObjectPath(p,o);
			CIMProperty<?>[] keys = op.getKeys();
			
			// keys[0] is the InstanceID key built by generateObjectPath. UnsignedInteger16 rejects
			// values outside 0 to 65535, which surfaces as CIM_ERR_FAILED.
			CIMProperty<?>[] props =
			{
				keys[0],
				new CIMProperty<UnsignedInteger16>("CDEVNumber",CIMDataType.UINT16_T,new UnsignedInteger16(info.getCdev()),false),
				new CIMProperty<UnsignedInteger16>("RDEVNumber",CIMDataType.UINT16_T,new UnsignedInteger16(info.getRdev()),false),
				new CIMProperty<String>("Status",CIMDataType.STRING_T,info.getSpare(),false)
			};
			
			ret = new CIMInstance(op,props).filterProperties(propList);
		}
		catch(Throwable th){throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);}
		return ret;
	}

	/**
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateObjectPath
	 *
	 **/
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op,Object... o)
		throws Exception
	{
		if(o.length != 1)
		{
			throw new IllegalArgumentException(ProviderConstants.GENERATE_OBJECTPATH_ILLEGAL_ARGUMENT + " " + "HITACHI_SpareDriveMaintenance");
		}

		SpareDriveInfo info = (SpareDriveInfo)o[0];
		CIMObjectPath ret = null;
		try
		{
			String instanceID = createInstanceID(info.getCdev(),info.getRdev());
			CIMProperty<?>[] keys =
			{
				new CIMProperty<String>("InstanceID",CIMDataType.STRING_T,instanceID,true)
			};
			ret = new CIMObjectPath(op.getScheme(),op.getHost(),op.getPort(),op.getNamespace(),"HITACHI_SpareDriveMaintenance",keys,op.getXmlSchemaName());
		}
		catch(Throwable th){throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);}
		return ret;
	}

	 /**
	 * This method returns an instance based on the values the user passed in.
     **/
	@Override
     public CIMInstance getInstance(CIMObjectPath op,boolean localOnly,boolean includeClassOrigin,String[] propertyList)
        throws WBEMException
    {
        try
        {
            // A missing InstanceID key leaves the value null and leads straight to
            // CIM_ERR_NOT_FOUND.
            String cvInstanceID = null != op.getKey("InstanceID") ? (String) op.getKey("InstanceID").getValue() : null;

            if(null != cvInstanceID)
            {
                String[] vals = parseInstanceID(cvInstanceID);
                if(null != vals && vals.length == NUM_INSTANCEID_ELEMENTS)
                {
                	// Tokens four and five are read as cdev and rdev. A non-numeric token throws
                	// NumberFormatException, which the last catch turns into CIM_ERR_FAILED.
                	ArrayList<SpareDriveInfo> element = MaintenanceUtils.getSpareDriveInfo(this,Integer.parseInt(vals[3]),Integer.parseInt(vals[4]));
                	// Only a single matching record is accepted; zero records, several records or
                	// a null list raise a WBEMException that reports the count.
                	if(null != element && element.size() == 1)
                	{
                		return generateInstance(op,localOnly,includeClassOrigin,propertyList,element.get(0));
                	}
                	throw new WBEMException("Unable to get spare drive info native call returned " + (element == null ? "null" : element.size()) + " item(s)");
                }
            }
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
        }
        catch(WBEMException we){throw we;}
        catch(Throwable th){throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);}
    }
}
