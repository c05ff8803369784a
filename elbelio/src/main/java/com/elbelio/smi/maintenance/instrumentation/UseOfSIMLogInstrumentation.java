package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/** This is the implementation of a class to handle associations for the HITACHI_UseOfSIMLog CIM class.
 * <br>
 * 
 *
 */
public class UseOfSIMLogInstrumentation extends BaseAssocInstrumentation
{
	/** Construct an instance of this class.
	 */
	public UseOfSIMLogInstrumentation()
	{
		// Endpoint 1 is HITACHI_SIMLog as Antecedent, and endpoint 2 is HITACHI_StorageSystem as
		// Dependent. The class name strings are not checked by the compiler.
		super("HITACHI_UseOfSIMLog", "HITACHI_SIMLog", "Antecedent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.SIMLogInstrumentation"),
				"HITACHI_StorageSystem", "Dependent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"));
	}
	
	/** This method overrides {@link com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getReference2SearchProperties(CIMObjectPath)}.
	 * It returns the properties to use in searching for EndPoint2.
	 * 
	 * <br>
	 * In this case, there is only one associated storage system, so we return its name as returned by the RMI call, 
	 * and use that as the search key.
	 * 
	 */
	@Override
	public Hashtable<String,Object> getReference2SearchProperties(CIMObjectPath opRef1)
	{
		Hashtable<String,Object> ret = new Hashtable<String,Object>();
				
		try
		{
			// opRef1 is not consulted, because every SIM log maps to the one storage system.
			ret.put("SystemName", RMIObjectMapping.getEmbeddedRMIObjectMapping().getStorageSystemName());
		}
		catch( WBEMException e )
		{
			// On failure the error is logged and an empty table is returned instead of throwing.
			mLogger.log(Level.SEVERE, "Exception getting system name: " + e, e);
		}
		
		return ret;
	}
}
