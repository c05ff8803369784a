/*
 * Serves an association that links an importing SCSI protocol controller (Antecedent) to FC ports
 * (Dependent) whose UsageRestriction equals UINT16_THREE. Each operation finds candidate ports by
 * enumerating the port instrumentation with a SystemName filter taken from the controller path,
 * then keeps only the ports that pass that test. enumerate walks every device mapping,
 * assocEnumerate and refEnumerate start from one end of the association, and getInstance checks
 * both ends of a given path. On failure the result iterator receives the exception and is closed
 * before the exception is rethrown.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * <UL>
 * <LI>Purpose:	 This class defines the logic used for the
 * 		HITACHI_ImportingSCSIPCForFCPort
 * 		WBEM association.
 * 		All provider specific logic should be found in this file.
 * <LI>Parent Class: 	{@link BaseAssocInstrumentation}
 * </UL>
 */
public class ImportingSCSIPCForFCPortInstrumentation extends BaseAssocInstrumentation
{
	/** Default constructor.
	 * Use constructor to initialize needed classes.
	 * 
	 */
	protected ImportingSCSIPCForFCPortInstrumentation()
	{
		// Pairs the controller class with role Antecedent and the FC port class with role
		// Dependent, each with an instrumentation looked up by class name. The methods below reach
		// these as getReference1Instrumentation and getReference2Instrumentation.
		super( "HITACHI_ImportingSCSIPCForFCPort",
			"HITACHI_ImportingSCSIProtocolController", "Antecedent",
			BaseInstrumentation.getInstrumentationInstance(
				"com.elbelio.smi.instrumentation.ImportingSCSIProtocolControllerInstrumentation" ),
			"HITACHI_FCPort", "Dependent",
			BaseInstrumentation.getInstrumentationInstance(
				"com.elbelio.smi.instrumentation.FCPortInstrumentation" ) );
	}

	/**
	 * Returns the far end of the association from one given end. A different association class, or
	 * a source class or roles matching neither direction, gives no results but still finishes
	 * through done(). A null role or result role accepts either side.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void assocEnumerate( CustomCloseableIterator<?> pRtnIt, CIMObjectPath pAssocName, CIMObjectPath pObjectName,
		String pResultClass, String pRole, String pResultRole,
		boolean pIncludeClassOrigin, String[] pPropertyList,
		String pFilterQueryLanguage, String pQueryExpression, boolean pContinueOnError,
		boolean pReturnObjectPathOrCloseIterator, boolean pIncludeInstance )
		throws WBEMException
	{
		try
		{
			if( null != pAssocName
				&& "HITACHI_ImportingSCSIPCForFCPort".equalsIgnoreCase( pAssocName.getObjectName() ) )
			{
				if( pObjectName.getObjectName().equalsIgnoreCase(
					"HITACHI_ImportingSCSIProtocolController" )
					&& ( null == pRole || pRole
						.equalsIgnoreCase( "Antecedent" ) )
					&& ( null == pResultRole || pResultRole
						.equalsIgnoreCase( "Dependent" ) ) )
				{
					CIMInstance	lInstIPC		= null;
					// A failed controller lookup is swallowed and simply means no ports are
					// returned.
					try{ lInstIPC	=
						getReference1Instrumentation().getInstance(
							pObjectName, false, false, new String[0] ); }catch( WBEMException we ){
					}
					if( null != lInstIPC )
					{
						// The keyless port path only names the class; the SystemName table decides
						// which ports come back.
						CIMObjectPath						lFCPortOP		=
							new CIMObjectPath( pObjectName.getScheme(),
								pObjectName.getHost(), pObjectName
										.getPort(),
								pObjectName.getNamespace(), "HITACHI_FCPort", null );
						CustomCloseableIterator<CIMInstance>	lFCPortIt	=
							new CustomCloseableIterator<CIMInstance>();
						// Starting from a controller, every qualifying FCPort of the controller's
						// array is returned.
						getReference2Instrumentation().enumerate( lFCPortIt,
							lFCPortOP, false, false, null, null, null, false, false, getReference2SearchProperties( pObjectName ),
							null );

						// The ports were fetched with every property (null list), so narrowing to
						// pPropertyList happens only after the UsageRestriction test.
						while( lFCPortIt.hasNext() )
						{
							CIMInstance	lFCPortInst	= lFCPortIt.next();
							if( ProviderConstants.UINT16_THREE.equals(
								lFCPortInst.getPropertyValue( "UsageRestriction" ) ) )
							{
								if( pReturnObjectPathOrCloseIterator )
									pRtnIt.add( lFCPortInst.getObjectPath() );
								else
									pRtnIt.add( 
										lFCPortInst.filterProperties( pPropertyList ) );
							}
						}
					}
				}
				else if( pObjectName.getObjectName().equalsIgnoreCase(
					"HITACHI_FCPort" )
					&& ( null == pRole || pRole.equalsIgnoreCase( "Dependent" ) )
					&& ( null == pResultRole || pResultRole
						.equalsIgnoreCase( "Antecedent" ) ) )
				{
					// The port must exist and pass the same test. The controller end is then built
					// from the device found through the port's SystemName key, not fetched.
					CIMInstance	lFCPortInst	= null;
					try{ lFCPortInst	=
						getReference2Instrumentation()
							.getInstance( pObjectName, false, false, null ); }catch( WBEMException we ){
					}
					if( null != lFCPortInst
						&& ProviderConstants.UINT16_THREE.equals(
							lFCPortInst.getPropertyValue( "UsageRestriction" ) ) )
					{
						RMIObjectMapping				lObj		=
							ProviderLibs.getManagedDeviceFromObjectPath( pObjectName,
								"SystemName" );
						if( pReturnObjectPathOrCloseIterator )
							pRtnIt.add( getReference1Instrumentation().generateObjectPath( pObjectName,
									lObj.getRMIObject() ) );
						else
							pRtnIt.add( 
								getReference1Instrumentation().generateInstance( pObjectName, false,
									pIncludeClassOrigin, pPropertyList,
									lObj.getRMIObject() ).filterProperties( pPropertyList ) );
					}
				}
			}
			// Reached for every request that doesn't fail, including the no-match cases.
			if( null != pRtnIt )
				pRtnIt.done();
		}
		catch( WBEMException lWE )
		{
			if( null != pRtnIt )
			{
				pRtnIt.setException( lWE );
				pRtnIt.close();
			}
			throw lWE;
		}
		catch( Throwable lThrowable )
		{
			// A runtime error, such as a NullPointerException from a null pObjectName, becomes
			// CIM_ERR_FAILED.
			WBEMException	lWE	=
				new WBEMException( WBEMException.CIM_ERR_FAILED,
					lThrowable.toString(), null, lThrowable );
			if( null != pRtnIt )
			{
				pRtnIt.setException( lWE );
				pRtnIt.close();
			}
			throw lWE;
		}
	}

	/**
	 * Builds one association for each pairing of a device's controller with each qualifying
	 * FCPort of that device.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void enumerate( CustomCloseableIterator<?> pRtnIt, CIMObjectPath pOp,
		boolean pLocalOnly, boolean pIncludeClassOrigin, String[] pPropertyList,
		String pFilterQueryLanguage, String pFilterQuery, boolean pContinueOnError,
		boolean pIsObjectPathOrCloseRtnIt, Hashtable<String, Object> pHtSecondaryArgs,
		ReferenceInfo pReferenceInfo ) throws WBEMException
	{
		// Visits every known device mapping, whatever pOp names.
		Collection<RMIObjectMapping>	lRMIObjs	= RMIObjectMapping.getAllRMIObjectMappings();
		try
		{
			for( RMIObjectMapping lEntry : lRMIObjs )
			{
				// The controller path's SystemName key selects this device's ports below, so a
				// path without that key makes getReference2SearchProperties throw.
				CIMObjectPath					lIPC		=
					getReference1Instrumentation().generateObjectPath( pOp, lEntry
								.getRMIObject() );
				CustomCloseableIterator<CIMInstance>	lFCPortIt	=
					new CustomCloseableIterator<CIMInstance>();
				CIMObjectPath					lFCPortOP	=
					new CIMObjectPath( pOp.getScheme(), pOp.getHost(), pOp
								.getPort(),
						pOp.getNamespace(), "HITACHI_FCPort", null );
				// Only UsageRestriction is requested because the association copies nothing from
				// the port except its object path.
				String[]						lPropertyList	= {
					"UsageRestriction" };
				// Only the ports of this device's array are paired with its controller.
				getReference2Instrumentation().enumerate( lFCPortIt,
					lFCPortOP, false, pIncludeClassOrigin, lPropertyList, pFilterQueryLanguage,
					pFilterQuery, pContinueOnError, false, getReference2SearchProperties( lIPC ), null );

				while( lFCPortIt.hasNext() )
				{
					CIMInstance			lFCPortInst	= lFCPortIt.next();
					CIMProperty<?>	lCPUsageRestriction	=
						lFCPortInst.getProperty( "UsageRestriction" );
					// A port without UsageRestriction counts as not qualifying instead of causing
					// an error.
					boolean				lIsExternal		=
						( null != lCPUsageRestriction )
												? ( ProviderConstants.UINT16_THREE
														.equals( lCPUsageRestriction.getValue() ) )
												: false;
					if( lIsExternal )
					{
						// Each association is built from the controller path and the port path, in
						// that order.
						if( pIsObjectPathOrCloseRtnIt )
							pRtnIt.add( generateObjectPath( pOp, lIPC,
								lFCPortInst.getObjectPath() ) );
						else
							pRtnIt.add( 
								generateInstance( pOp, pLocalOnly, pIncludeClassOrigin, pPropertyList, lIPC,
									lFCPortInst.getObjectPath() ) );
					}
				}
			}
			if( null != pRtnIt )
				pRtnIt.done();
		}
		catch( WBEMException lWE )
		{
			if( null != pRtnIt )
			{
				pRtnIt.setException( lWE );
				pRtnIt.close();
			}
			throw lWE;
		}
		catch( Throwable lThrowable )
		{
			WBEMException	lWE	=
				new WBEMException( WBEMException.CIM_ERR_FAILED,
					lThrowable.toString(), null, lThrowable );
			if( null != pRtnIt )
			{
				pRtnIt.setException( lWE );
				pRtnIt.close();
			}
			throw lWE;
		}
	}

	/**
	 * The FC ports of the array that the controller's SystemName names.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties( CIMObjectPath pController )
	{
		// The controller path must carry a non-null SystemName key. A missing key fails on
		// getValue(), and a null value fails on Hashtable.put. Example: SystemName ARRAY1 gives
		// {SystemName=ARRAY1}.
		Hashtable<String, Object>	lHtSystemName	= new Hashtable<String, Object>();
		lHtSystemName.put( "SystemName", pController.getKey( "SystemName" ).getValue() );
		return lHtSystemName;
	}

	@Override
	public CIMProperty<?>[] getAdditionalProperties()
	{
		// Returns a new one-element array on each call, with AccessPriority set to UINT16_ONE.
		return new CIMProperty<?>[]{ new CIMProperty<UnsignedInteger16>( "AccessPriority", CIMDataType.UINT16_T,
			ProviderConstants.UINT16_ONE, false ) };
	}

	/**
	 * Checks the Dependent port first, and fetches the Antecedent controller only if the port
	 * passes the UsageRestriction test. Lookup failures are swallowed and logged at finest, so a
	 * missing end or a non-qualifying port ends in CIM_ERR_NOT_FOUND.
	 */
	@Override
	public CIMInstance getInstance( CIMObjectPath pAssocOP, boolean pLocalOnly,
		boolean pIncludeClassOrigin, String[] pPropertyList )
		throws WBEMException
	{
		try
		{
			// A missing Dependent key leaves the path null, and that null is passed on to the port
			// lookup.
			CIMObjectPath	lFCPortOP	=
				( CIMObjectPath ) ( pAssocOP.getKey( "Dependent" ) != null
						? pAssocOP.getKey( "Dependent" ).getValue() : null );
			CIMInstance		lFCPortInst	= null;
			try{ lFCPortInst	=
				getReference2Instrumentation().getInstance( lFCPortOP, false,
					true, null ); }catch( WBEMException we ){
			}
			if( null == lFCPortInst )
			{
				mLogger.finest( "Unable to find FCPort instance: "
					+ lFCPortOP );
			}
			else
			{
				if( ProviderConstants.UINT16_THREE.equals(
					lFCPortInst.getPropertyValue( "UsageRestriction" ) ) )
				{
					CIMObjectPath	lIPC_OP		=
						( ( CIMObjectPath ) ( pAssocOP
							.getKey( "Antecedent" ) != null
								? pAssocOP.getKey( "Antecedent" )
									.getValue() : null ) );
					CIMInstance		lInstIPC	= null;
					try
					{
						lInstIPC = getReference1Instrumentation().getInstance( lIPC_OP,
							false, true, null );
					}
					catch( WBEMException we ){ /* Ignore for now. */ }
					if( null == lInstIPC )
					{
						mLogger.finest( "Unable to find ImportingSCSIPC instance: "
							+ lIPC_OP );
					}
					else
					{
						// The controller reference uses the fetched instance's object path rather
						// than the requested key.
						return generateInstance( pAssocOP, pLocalOnly,
							pIncludeClassOrigin, pPropertyList, lInstIPC.getObjectPath(),
							lFCPortInst.getObjectPath() );
					}
				}
				else
				{
					mLogger.finest( "Specified FCPort: " + lFCPortOP + " isn't a \"Back-End Only\" FCPort" );
				}
			}
		}
		catch( Throwable we )
		{
			// WBEMExceptions are rethrown unchanged; any other failure is wrapped as
			// CIM_ERR_FAILED.
			if( we instanceof WBEMException )
				throw ( WBEMException ) we;
			throw new WBEMException( WBEMException.CIM_ERR_FAILED, we.toString(), null,
				we );
		}
		throw new WBEMException( WBEMException.CIM_ERR_NOT_FOUND, pAssocOP.toString() );
	}

	/**
	 * Like assocEnumerate, but returns associations instead of the far end, and only pRole is
	 * checked because there is no result role.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void refEnumerate( CustomCloseableIterator<?> pRtnIt, CIMObjectPath pAssocName,
		CIMObjectPath pObjectName, String pRole, boolean pIncludeClassOrigin,
		String[] pPropertyList, String pFilterQueryLanguage, String pQueryExpression,
		boolean pContinueOnError, boolean pReturnObjectPathOrCloseIterator )
		throws WBEMException
	{
		try
		{
			if( null != pAssocName
				&& "HITACHI_ImportingSCSIPCForFCPort".equalsIgnoreCase( pAssocName
					.getObjectName() ) )
			{
				if( pObjectName.getObjectName().equalsIgnoreCase(
					"HITACHI_ImportingSCSIProtocolController" )
					&& ( null == pRole || pRole
						.equalsIgnoreCase( "Antecedent" ) ) )
				{
					CIMInstance	lInstIPC		= null;
					try
					{
						// A failed lookup is swallowed here too, which yields no associations.
						lInstIPC = getReference1Instrumentation().getInstance(
							pObjectName, false, false, new String[0] );
					}
					catch( WBEMException we ){ /* Ignore for now. */ }
					if( null != lInstIPC )
					{
						CIMObjectPath						lFCPortOP		=
							new CIMObjectPath( pObjectName.getScheme(),
								pObjectName.getHost(), pObjectName
										.getPort(),
								pObjectName.getNamespace(), "HITACHI_FCPort", null );
						CustomCloseableIterator<CIMInstance>	lFCPortIt	=
							new CustomCloseableIterator<CIMInstance>();
						getReference2Instrumentation().enumerate( lFCPortIt,
							lFCPortOP, false, false, null, null, null, false, false, getReference2SearchProperties( pObjectName ),
							null );

						while( lFCPortIt.hasNext() )
						{
							CIMInstance	lFCPortInst	= lFCPortIt.next();
							if( ProviderConstants.UINT16_THREE.equals(
								lFCPortInst.getPropertyValue( "UsageRestriction" ) ) )
							{
								// Each association pairs the fetched controller's path with one
								// qualifying port's path.
								if( pReturnObjectPathOrCloseIterator )
									pRtnIt.add( generateObjectPath( pObjectName, lInstIPC
														.getObjectPath(),
												lFCPortInst.getObjectPath() ) );
								else
									pRtnIt.add( 
										generateInstance( pObjectName, false, pIncludeClassOrigin, pPropertyList,
											lInstIPC.getObjectPath(), lFCPortInst
													.getObjectPath() ) );
							}
						}
					}
				}
				else if( pObjectName.getObjectName().equalsIgnoreCase(
					"HITACHI_FCPort" )
					&& ( null == pRole || pRole.equalsIgnoreCase( "Dependent" ) ) )
				{
					CIMInstance	lFCPortInst	= null;
					try{ lFCPortInst	=
						getReference2Instrumentation()
							.getInstance( pObjectName, false, false, null ); }catch( WBEMException we ){
					}
					if( null != lFCPortInst
						&& ProviderConstants.UINT16_THREE.equals(
							lFCPortInst.getPropertyValue( "UsageRestriction" ) ) )
					{
						// From the port side the controller path is generated from the port's
						// device rather than fetched, so the controller's existence is not
						// checked.
						RMIObjectMapping				lObj		=
							ProviderLibs.getManagedDeviceFromObjectPath( pObjectName,
								"SystemName" );
						if( pReturnObjectPathOrCloseIterator )
							pRtnIt.add( generateObjectPath( pObjectName, getReference1Instrumentation()
										.generateObjectPath( pObjectName,
												lObj.getRMIObject() ),
										lFCPortInst.getObjectPath() ) );
						else
							pRtnIt.add( 
								generateInstance( pObjectName, false, pIncludeClassOrigin, pPropertyList,
									getReference1Instrumentation()
									.generateObjectPath( pObjectName,
											lObj.getRMIObject() ),
									lFCPortInst.getObjectPath() ) );
					}
				}
			}
			// Runs whether or not either branch matched, so unmatched requests end with an empty
			// result.
			if( null != pRtnIt )
				pRtnIt.done();
		}
		catch( WBEMException lWE )
		{
			if( null != pRtnIt )
			{
				pRtnIt.setException( lWE );
				pRtnIt.close();
			}
			throw lWE;
		}
		catch( Throwable lThrowable )
		{
			WBEMException	lWE	=
				new WBEMException( WBEMException.CIM_ERR_FAILED,
					lThrowable.toString(), null, lThrowable );
			if( null != pRtnIt )
			{
				pRtnIt.setException( lWE );
				pRtnIt.close();
			}
			throw lWE;
		}
	}
}
