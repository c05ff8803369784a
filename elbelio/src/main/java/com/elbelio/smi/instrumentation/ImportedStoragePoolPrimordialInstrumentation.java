/*
 * Publishes one primordial storage pool per managed array, whose capacity comes from that array's
 * external chassis array groups. Each path and instance is built from an RMIObjectCache passed as
 * the first vararg. generateObjectPath derives the InstanceID from the array's storage system
 * name, and generateInstance adds fixed pool properties plus the space summed by
 * getTotalManagedSpace. enumerate and getInstance find devices through ProviderLibs and pass each
 * cached object to these builders. Subscribing to the matching modification query starts one
 * shared indication thread, and unsubscribing stops it.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ExternalChassisArrayGroup;
import com.elbelio.smi.common.PrimordialPoolIndicationThread;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

import lanvivan.serverux.data.SANRmiException;

/**
 * <UL>
 * <LI>Purpose:	 This class defines the logic used for the
 * 	HITACHI_ImportedStoragePoolPrimordial
 *  WBEM class.  All provider specific logic should be found in this file.
 * <LI>Parent Class: 	{@link StoragePoolInstrumentation}
 * </UL>
 */
public class ImportedStoragePoolPrimordialInstrumentation extends StoragePoolInstrumentation
{
	//********************************************************************
	// Field(s)
	//********************************************************************
	private static PrimordialPoolIndicationThread	mIndThread	= null;

	/**
	 * Emits one result per device that ProviderLibs.getManagedDevices selects from the InstanceID
	 * key and the secondary arguments. The outputs are exclusive: a reference collector takes
	 * priority over the path-only flag, and full instances are built only when neither applies.
	 */
	@Override
	public void enumerate( CustomCloseableIterator<?> pRtnIt, CIMObjectPath pOP,
		boolean pLocalOnly, boolean pIncludeClassOrigin, String[] pPropertyList,
		String pFilterQueryLanguage, String pFilterQuery, boolean pContinueOnError,
		boolean pIsObjectPathOrCloseRtnIt, Hashtable<String, Object> pHtSecondaryArgs,
		ReferenceInfo pReferenceInfo ) throws WBEMException
	{
		// This lookup sits outside the try, so a failure here propagates without being recorded on
		// pRtnIt or closing it.
		List<RMIObjectMapping> lRMIObjs	=
			ProviderLibs
				.getManagedDevices( pOP, "InstanceID", pHtSecondaryArgs,
					new String[]{ "SystemName", "InstanceID" } );

		try
		{
			for( RMIObjectMapping lEntry : lRMIObjs )
			{
				if( null != pReferenceInfo )
					pReferenceInfo.addReference( pRtnIt,
						generateObjectPath( pOP, lEntry.getRMIObject() ) );
				else if( pIsObjectPathOrCloseRtnIt )
					pRtnIt.add( generateObjectPath( pOP, lEntry.getRMIObject() ) );
				else
				{
					CIMInstance			lInst	=
						generateInstance( pOP, pLocalOnly, pIncludeClassOrigin,
							pPropertyList, lEntry.getRMIObject() );
					pRtnIt.add( lInst );
				}
			}
		}
		catch( WBEMException lWE )
		{
			// The error is attached to the iterator and the iterator is closed before rethrowing,
			// so its consumer ends with the failure rather than a normal finish.
			if( null != pRtnIt )
			{
				pRtnIt.setException( lWE );
				pRtnIt.close();
			}
			throw lWE;
		}
		catch( Throwable lThrowable )
		{
			// Any other failure, such as a runtime exception, is wrapped as CIM_ERR_FAILED with
			// the original as cause and then handled the same way.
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
		// Reached only on success, since both catch blocks rethrow; an empty device list still
		// gets here and yields an empty result.
		if( null != pRtnIt )
			pRtnIt.done();
	}

	/**
	 * Reports no supported sizes: slot 0 of pOutArgs receives an empty Sizes array, so the array
	 * must have at least one slot.
	 */
	@Override
	protected Object extrinsic_getSupportedSizes( CIMObjectPath pOp, CIMArgument<?>[] pOutArgs )
		throws WBEMException
	{
		UnsignedInteger64[]	lArray	= {};
		pOutArgs[ 0 ]	= new CIMArgument<UnsignedInteger64[]>( "Sizes", CIMDataType.UINT64_ARRAY_T, lArray );
		return ProviderConstants.UINT32_ZED;
	}

	//********************************************************************
	// Overridden Method(s)
	//********************************************************************
	@Override
	@SuppressWarnings("unchecked")
	public CIMInstance generateInstance( CIMObjectPath pOp, boolean pLocalOnly,
		boolean pIncludeClassOrigin, String[] pPropertyList, Object... pArgs )
		throws WBEMException
	{
		// generateObjectPath runs first, so its vararg check has validated pArgs[0] before the
		// cast on the next line.
		CIMObjectPath	lRtnOP		= generateObjectPath( pOp, pArgs );
		RMIObjectCache	lObjCache	= ( RMIObjectCache ) pArgs[ 0 ];
		try
		{
			String	lSPCAGStr	= "ImportedStoragePoolPrimordial";

			// Only TotalManagedSpace is computed. RemainingManagedSpace is fixed at zero, the
			// status is OK, PoolID is the literal plus ".0", and the name, caption, description
			// and element name all use the same literal.
			UnsignedInteger64	lTotalManagedSpace	=
				getTotalManagedSpace( lObjCache.getSMISMappingContainer() );
			CIMProperty<?>[]	lKeys	= lRtnOP.getKeys();
			CIMProperty<?>[]	lProps	=
				{ lKeys[ 0 ],
					new CIMProperty<String>( "Name",
						CIMDataType.STRING_T, lSPCAGStr, false ),
					new CIMProperty<UnsignedInteger16>( "ConsistsOf",
						CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false ),
					new CIMProperty<Boolean>( "Primordial",
						CIMDataType.BOOLEAN_T, true, false ),
					new CIMProperty<UnsignedInteger64>( "TotalManagedSpace",
						CIMDataType.UINT64_T, lTotalManagedSpace, false ),
					new CIMProperty<UnsignedInteger64>( "RemainingManagedSpace",
						CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false ),
					new CIMProperty<String>( "PoolID",
						CIMDataType.STRING_T,
						lSPCAGStr + ".0", false ),
					new CIMProperty<UnsignedInteger16[]>( "OperationalStatus",
						CIMDataType.UINT16_ARRAY_T,
						new UnsignedInteger16[]{ new UnsignedInteger16(
							ProviderConstants.OP_STATUS_INDEX.OK.getStatusValue() ) }, false ),
					new CIMProperty<String[]>( "StatusDescriptions",
						CIMDataType.STRING_ARRAY_T,
						new String[]{
							ProviderConstants.getOpStatusDescription( ProviderConstants.OP_STATUS_INDEX.OK ) }, false ),
					new CIMProperty<UnsignedInteger16>( "HealthState",
						CIMDataType.UINT16_T,
						ProviderConstants.UINT16_FIVE, false ),
					new CIMProperty<String>( "Caption",
						CIMDataType.STRING_T, lSPCAGStr, false ),
					new CIMProperty<String>( "Description",
						CIMDataType.STRING_T, lSPCAGStr, false ),
					new CIMProperty<String>( "ElementName",
						CIMDataType.STRING_T, lSPCAGStr, false )
					};
			return ( new CIMInstance( lRtnOP, lProps ) ).filterProperties( pPropertyList );
		}
		catch( Throwable lT )
		{
			// Every failure, including a WBEMException from the space calculation, is rewrapped as
			// CIM_ERR_FAILED.
			throw new WBEMException( WBEMException.CIM_ERR_FAILED, lT.toString(), null, lT );
		}
	}

	/**
	 * The key is the storage system name, a dot, then "ImportedPrimordial", so an array named
	 * ARRAY1 yields "ARRAY1.ImportedPrimordial". Scheme, host, port, namespace and schema come
	 * from pOp; the class name is fixed.
	 */
	@Override
	public CIMObjectPath generateObjectPath( CIMObjectPath pOp, Object... pArgs )
		throws WBEMException
	{
		ProviderLibs.validateVARArgs( new Class<?>[]{ RMIObjectCache.class }, pArgs,
			"HITACHI_ImportedStoragePoolPrimordial" );

		RMIObjectCache		lObjCache	= ( RMIObjectCache ) pArgs[ 0 ];
		StringBuffer		lKeyValue	= new StringBuffer( lObjCache.getSMISMappingContainer()
												.getStorageSystemName() );
		lKeyValue.append( "." );
		lKeyValue.append( "ImportedPrimordial" );
		CIMProperty<?>[]	lKeys	=
			{ new CIMProperty<String>( "InstanceID",
				CIMDataType.STRING_T, lKeyValue.toString(), true ) };
		return new CIMObjectPath(
			pOp.getScheme(), pOp.getHost(), pOp.getPort(), pOp.getNamespace(),
			"HITACHI_ImportedStoragePoolPrimordial",
			lKeys, pOp.getXmlSchemaName() );
	}

	/**
	 * Accepts the path only if its InstanceID splits at the provider's ID separator into this
	 * device's storage system name and the "ImportedPrimordial" suffix. A missing key or any
	 * mismatch ends in CIM_ERR_NOT_FOUND.
	 */
	@Override
	public CIMInstance getInstance( CIMObjectPath pOp, boolean pLocalOnly,
		boolean pIncludeClassOrigin, String[] pPropertyList )
		throws WBEMException
	{
		final RMIObjectMapping	lObj	=
			ProviderLibs.getManagedDeviceFromObjectPath( pOp, "InstanceID" );
		try
		{
			CIMProperty<?>	lCPInstID			= pOp.getKey( "InstanceID" );
			if( null != lCPInstID )
			{
				String	lPropertySSArrayName	=
					ProviderLibs.getAllButEndString( ( String ) lCPInstID.getValue(),
						ProviderConstants.ID_SEPERATOR_AS_CHAR );
				String	lPropertyPoolString		=
					ProviderLibs.getEndString( ( String ) lCPInstID.getValue(),
						ProviderConstants.ID_SEPERATOR_AS_CHAR );
				if( null != lPropertySSArrayName
					&& lPropertySSArrayName.equals( lObj.getStorageSystemName() )
					&& "ImportedPrimordial"
						.equals( lPropertyPoolString ) )
				{
					return generateInstance( pOp, pLocalOnly, pIncludeClassOrigin, pPropertyList,
							lObj.getRMIObject() );
				}
			}
		}
		catch( Throwable lT )
		{
			// Failures inside the check, including a WBEMException from generateInstance, are
			// rewrapped as CIM_ERR_FAILED.
			throw new WBEMException( WBEMException.CIM_ERR_FAILED, lT.toString(), null, lT );
		}
		throw new WBEMException( WBEMException.CIM_ERR_NOT_FOUND, pOp.toString() );
	}

	// Sums the blocks of all external chassis array groups, using 512 byte blocks if there are none.
	@Override
	public UnsignedInteger64 getTotalManagedSpace( RMIObjectMapping pDevice )
		throws RemoteException, SANRmiException, WBEMException
	{
		long	lResult		= 0L;
		// -1 marks the block size as not yet taken, so only the first group's block size applies
		// to the whole sum.
		long	lBlockSize	= -1L;
		CommonClassAsList<ExternalChassisArrayGroup>	lCallback	=
			new CommonClassAsList<ExternalChassisArrayGroup>();
		ExternalChassisArrayGroup.getExternalChassisArrayGroup( pDevice.getRMIObject(), lCallback, false );
		LinkedList<ExternalChassisArrayGroup>	lGroups	= lCallback.getReturnValue();
		lCallback	= null;
		// poll() empties the list as the loop reads it.
		for( ExternalChassisArrayGroup lGroup = lGroups.poll(); lGroup != null; lGroup = lGroups.poll() )
		{
			lResult	+= lGroup.getNumberOfBlocks().longValue();
			if( -1L == lBlockSize )
				lBlockSize	= lGroup.getBlockSize().longValue();
		}
		// Example: groups of 1000 and 2000 blocks with a first block size of 512 give 3000 * 512 =
		// 1536000. With no groups the block sum is 0, so the 512 fallback still yields 0.
		return new UnsignedInteger64( BigInteger.valueOf(
			lResult * ( lBlockSize == -1L ? 512L : lBlockSize ) ) );
	}

	// Make it so that modification indications are supported.
	@Override
	public void processIndicationFilter( String pQuery, boolean pIsSubscribe )
	{
		// Only a query equal, ignoring case, to the TotalManagedSpace modification query has any
		// effect. The creation and deletion queries, and any other text, leave the thread alone.
		if( !"SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StoragePool".equalsIgnoreCase( pQuery ) &&
				!"SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StoragePool".equalsIgnoreCase( pQuery ) &&
				"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool AND SourceInstance.CIM_StoragePool::TotalManagedSpace <> PreviousInstance.CIM_StoragePool::TotalManagedSpace"
					.equalsIgnoreCase( pQuery ) )
		{
			// Subscribes are not counted, so a single unsubscribe stops the thread however many
			// subscribes came before it.
			if( pIsSubscribe )
			{
				// Start monitoring for MOD instance
				startModifyCheck();
			}
			else
			{
				// Stop monitoring for MOD instance
				stopModifyCheck();
			}
		}
	}

	/**
	 * The thread field is static, so one thread serves every instance. A new thread is started
	 * only when none exists, and listening for modifications is switched on after the start. A
	 * failure is logged at SEVERE rather than thrown.
	 */
	private synchronized void startModifyCheck()
	{
		if( mIndThread == null )
		{
			try
			{
				mIndThread	= new PrimordialPoolIndicationThread( this,
								mHandle, "HITACHI_ImportedStoragePoolPrimordial" );
				mIndThread.start();
				setListen4InstMod( true );
			}
			catch( Throwable lT )
			{
				String	lMsg	= "Encountered exception(" + lT + ") trying to setup modify instance for "
					+ "HITACHI_ImportedStoragePoolPrimordial";
				mLogger.log( Level.SEVERE, lMsg, lT );
			}
		}
	}

	/**
	 * Clearing the field lets a later subscribe start a fresh thread; with no thread running this
	 * does nothing.
	 */
	private synchronized void stopModifyCheck()
	{
		if( mIndThread != null )
		{
			mIndThread.stopThread();
			mIndThread	= null;
		}
	}
}
