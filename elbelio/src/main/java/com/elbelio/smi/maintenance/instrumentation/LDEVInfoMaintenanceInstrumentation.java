/*
 * Publishes the storage system's LDEV capacity figures as CIM instances of
 * HITACHI_LDEVInfoMaintenance, one instance per volume kind. Each request turns one
 * LDEVCapacityInfo snapshot into a table of eight LDevCapacity rows through getLDevCapacity, and
 * enumerate and getInstance then render those rows through generateObjectPath and
 * generateInstance. The cache callbacks receive the previous snapshot and build its table next to
 * one built from the current snapshot. They then deliver creation, deletion or modification
 * indications for kinds whose rows differ. processIndicationFilter sets the per-type listening
 * flags, registers this object with CacheUpdater when listening starts and unregisters it when
 * listening stops, and each callback does nothing while isListening reports false.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.maintenance.common.LDEVCapacityInfo;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * Serves requests as instrumentation and also receives cache changes as a CacheUpdateNotifier;
 * mHandle, mLogger and the listening flags are inherited rather than declared here.
 */
public class LDEVInfoMaintenanceInstrumentation 
extends BaseInstrumentation
implements CacheUpdateNotifier
{
	/**
	 * Holds the nine figures reported for one volume kind, copied out of a snapshot at
	 * construction; the fields are assigned only by the constructor and its helpers, so rows from
	 * two snapshots can be compared with equals.
	 */
	private class LDevCapacity 
	{
		VolumeKind mVolumeKind;
		
		long capacityAllocatedLDevs;
		
		long capacityUnallocatedLDevs;
		
		long capacityReservedLDevs;
		
		/**
		 * The DP and virtual kinds set this to -1 to mean no free-space figure; generateInstance
		 * turns exactly that value into a null FreeSpaceSize.
		 */
		long capacityFreespace;
		
		long numberOfAllocatedLDEVs;
		
		long numberOfUnallocatedLDEVs;
		
		long numberOfReservedLDEVs;
		
		/**
		 * Read from getNumPGs for every kind, so all eight rows of one table carry the same count.
		 */
		long numberOfECCGroups;
		
		/**
		 * The ECC count is read before dispatch, so info must be non-null; fields that a branch
		 * does not assign keep Java's default of zero.
		 */
		public LDevCapacity (VolumeKind kind, LDEVCapacityInfo info)
        {
		    mVolumeKind = kind;
		    numberOfECCGroups = info.getNumPGs();
		    switch (kind)
            {
		        case ExternalMainframe:
		        {
		            doExternalMainframe (info);
		            break;
		        }
		        case InternalMainframe:
		        {
		            DoInternalMainframe (info);
		            break;
		        }
		        case ExternalOpen:
		        {
		            doExternalOpen (info);
		            break;
		        }
		        case InternalOpen:
		        {
		            doInternalOpen (info);
		            break;
		        }
                case DPOpen:
                {
                    doDPOpen (info);
                    break;
                }		        
                case DPMainframe:
                {
                    doDPMainframe (info);
                    break;
                }
                case VirtualOpenOther:
                {
                    doVirtualOpenOther (info);
                    break;
                }
                case VirtualMainframeOther:
                {
                    doVirtualMainframeOther (info);
                    break;
                }
                // Reached only by a kind that has no case here; such a row keeps zero in every
                // figure except the ECC count.
                default:
                    mLogger.severe ("Unknown enum value: " + kind);
                    break;
            }
        }

        /**
         * Mainframe DP rows report no unallocated LDEVs and add no pool figures, unlike the
         * internal and external kinds.
         */
        private void doDPMainframe (LDEVCapacityInfo info)
        {
            capacityAllocatedLDevs = info.getNMFDpAllocCapa ();
            capacityUnallocatedLDevs = 0;
            capacityReservedLDevs = info.getNMFDpReservedCapa ();
            capacityFreespace = -1L;  // freespace not available; reported as null
            
            numberOfAllocatedLDEVs = info.getNMFDpAllocCnt ();
            numberOfUnallocatedLDEVs = 0;
            numberOfReservedLDEVs = info.getNMFDpReservedCnt ();
        }

        private void doDPOpen (LDEVCapacityInfo info)
        {
            capacityAllocatedLDevs = info.getNOpenDpAllocCapa ();
            capacityUnallocatedLDevs = info.getNOpenDpUnallocCapa ();
            capacityReservedLDevs = info.getNOpenDpReservedCapa ();
            capacityFreespace = -1L;  // freespace not available; reported as null
            
            numberOfAllocatedLDEVs = info.getNOpenDpAllocCnt ();
            numberOfUnallocatedLDEVs = info.getNOpenDpUnallocCnt ();
            numberOfReservedLDEVs = info.getNOpenDpReservedCnt ();
        }

        /**
         * For internal and external kinds, pool capacity and pool counts are folded into the
         * reserved figures; for example, a reserved capacity of 100 and a pool capacity of 50 give
         * capacityReservedLDevs of 150. Mainframe kinds force unallocated capacity and count to
         * zero.
         */
        private void doExternalMainframe (LDEVCapacityInfo info)
        {
            capacityAllocatedLDevs = info.getLMFExternalAllocCapa ();
            capacityFreespace = info.getLMFExternalFreeCapa ();
            capacityReservedLDevs = info.getLMFExternalReservedCapa ();
            capacityReservedLDevs += info.getLMFExternalPoolCapa ();
            capacityUnallocatedLDevs = 0;
            
            numberOfAllocatedLDEVs = info.getNMFExternalAllocCnt ();
            numberOfUnallocatedLDEVs = 0;
            numberOfReservedLDEVs = info.getNMFExternalReservedCnt ();
            numberOfReservedLDEVs += info.getNMFExternalPoolCnt ();
        }

        /**
         * Open kinds, unlike mainframe ones, take unallocated capacity and count from the
         * snapshot.
         */
        private void doExternalOpen (LDEVCapacityInfo info)
        {
            capacityAllocatedLDevs = info.getLOpenExternalAllocCapa ();
            capacityFreespace = info.getLOpenExternalFreeCapa ();
            capacityReservedLDevs = info.getLOpenExternalReservedCapa ();
            capacityReservedLDevs += info.getLOpenExternalPoolCapa ();
            capacityUnallocatedLDevs = info.getLOpenExternalUnallocCapa ();
            
            numberOfAllocatedLDEVs = info.getNOpenExternalAllocCnt ();
            numberOfUnallocatedLDEVs = info.getNOpenExternalUnallocCnt ();
            numberOfReservedLDEVs = info.getNOpenExternalReservedCnt ();
            numberOfReservedLDEVs += info.getNOpenExternalPoolCnt ();
        }

        private void DoInternalMainframe (LDEVCapacityInfo info)
        {
            capacityAllocatedLDevs = info.getLMFInternalAllocCapa ();
            capacityFreespace = info.getLMFInternalFreeCapa ();
            capacityReservedLDevs = info.getLMFInternalReservedCapa ();
            capacityReservedLDevs += info.getLMFInternalPoolCapa ();
            capacityUnallocatedLDevs = 0;
            
            numberOfAllocatedLDEVs = info.getNMFInternalAllocCnt ();
            numberOfUnallocatedLDEVs = 0;
            numberOfReservedLDEVs = info.getNMFInternalReservedCnt ();
            numberOfReservedLDEVs += info.getNMFInternalPoolCnt ();
        }

        private void doInternalOpen (LDEVCapacityInfo info)
        {
            capacityAllocatedLDevs = info.getLOpenInternalAllocCapa ();
            capacityFreespace = info.getLOpenInternalFreeCapa ();
            capacityReservedLDevs = info.getLOpenInternalReservedCapa ();
            capacityReservedLDevs += info.getLOpenInternalPoolCapa ();
            capacityUnallocatedLDevs = info.getLOpenInternalUnallocCapa ();
            
            numberOfAllocatedLDEVs = info.getNOpenInternalAllocCnt ();
            numberOfUnallocatedLDEVs = info.getNOpenInternalUnallocCnt ();
            numberOfReservedLDEVs = info.getNOpenInternalReservedCnt ();
            numberOfReservedLDEVs += info.getNOpenInternalPoolCnt ();
        }
        
        /**
         * Same shape as doDPMainframe but fed from the other-virtual getters: no unallocated
         * figures, no pool added, and freespace marked -1.
         */
        private void doVirtualMainframeOther (LDEVCapacityInfo info)
        {
            capacityAllocatedLDevs = info.getNMFVOtherAllocCapa ();
            capacityUnallocatedLDevs = 0;
            capacityReservedLDevs = info.getNMFVOtherReservedCapa ();
            capacityFreespace = -1L;  // freespace not available; reported as null
            
            numberOfAllocatedLDEVs = info.getNMFVOtherAllocCnt ();
            numberOfUnallocatedLDEVs = 0;
            numberOfReservedLDEVs = info.getNMFVOtherReservedCnt ();
        }

        /**
         * Open other-virtual rows carry unallocated figures but, like every DP and virtual kind,
         * have no freespace and no pool contribution.
         */
        private void doVirtualOpenOther (LDEVCapacityInfo info)
        {
            capacityAllocatedLDevs = info.getNOpenVOtherAllocCapa ();
            capacityUnallocatedLDevs = info.getNOpenVOtherUnallocCapa ();
            capacityReservedLDevs = info.getNOpenVOtherReservedCapa ();
            capacityFreespace = -1L;  // freespace not available; reported as null
            
            numberOfAllocatedLDEVs = info.getNOpenVOtherAllocCnt ();
            numberOfUnallocatedLDEVs = info.getNOpenVOtherUnallocCnt ();
            numberOfReservedLDEVs = info.getNOpenVOtherReservedCnt ();
        }

        /**
         * Compares all nine fields, including the kind, so cacheItemModified reacts when any
         * single figure changes between snapshots; the getClass check also rejects subclasses.
         */
        @Override
        public boolean equals (Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass () != obj.getClass ())
                return false;
            LDevCapacity other = (LDevCapacity) obj;
            if (capacityAllocatedLDevs != other.capacityAllocatedLDevs)
                return false;
            if (capacityFreespace != other.capacityFreespace)
                return false;
            if (capacityReservedLDevs != other.capacityReservedLDevs)
                return false;
            if (capacityUnallocatedLDevs != other.capacityUnallocatedLDevs)
                return false;
            if (mVolumeKind != other.mVolumeKind)
                return false;
            if (numberOfAllocatedLDEVs != other.numberOfAllocatedLDEVs)
                return false;
            if (numberOfECCGroups != other.numberOfECCGroups)
                return false;
            if (numberOfReservedLDEVs != other.numberOfReservedLDEVs)
                return false;
            if (numberOfUnallocatedLDEVs != other.numberOfUnallocatedLDEVs)
                return false;
            return true;
        }

        protected final long getCapacityAllocatedLDevs ()
        {
            return capacityAllocatedLDevs;
        }

        protected final long getCapacityFreespace ()
        {
            return capacityFreespace;
        }

        protected final long getCapacityReservedLDevs ()
        {
            return capacityReservedLDevs;
        }

        protected final long getCapacityUnallocatedLDevs ()
        {
            return capacityUnallocatedLDevs;
        }

        protected final long getNumberOfAllocatedLDEVs ()
        {
            return numberOfAllocatedLDEVs;
        }

        protected final long getNumberOfECCGroups ()
        {
            return numberOfECCGroups;
        }

        protected final long getNumberOfReservedLDEVs ()
        {
            return numberOfReservedLDEVs;
        }

        protected final long getNumberOfUnallocatedLDEVs ()
        {
            return numberOfUnallocatedLDEVs;
        }

        public VolumeKind getVolumeKind ()
        {
            return mVolumeKind;
        }

        /**
         * Mixes the same nine fields that equals compares, folding each long with x ^ (x >>> 32)
         * as Long.hashCode does, so equal rows hash alike.
         */
        @Override
        public int hashCode ()
        {
            final int prime = 31;
            int result = 1;
            result = prime
                            * result
                            + (int) (capacityAllocatedLDevs ^ (capacityAllocatedLDevs >>> 32));
            result = prime * result
                            + (int) (capacityFreespace ^ (capacityFreespace >>> 32));
            result = prime
                            * result
                            + (int) (capacityReservedLDevs ^ (capacityReservedLDevs >>> 32));
            result = prime
                            * result
                            + (int) (capacityUnallocatedLDevs ^ (capacityUnallocatedLDevs >>> 32));
            result = prime * result
                            + ((mVolumeKind == null) ? 0 : mVolumeKind.hashCode ());
            result = prime
                            * result
                            + (int) (numberOfAllocatedLDEVs ^ (numberOfAllocatedLDEVs >>> 32));
            result = prime
                            * result
                            + (int) (numberOfECCGroups ^ (numberOfECCGroups >>> 32));
            result = prime
                            * result
                            + (int) (numberOfReservedLDEVs ^ (numberOfReservedLDEVs >>> 32));
            result = prime
                            * result
                            + (int) (numberOfUnallocatedLDEVs ^ (numberOfUnallocatedLDEVs >>> 32));
            return result;
        }

        /**
         * Appears in the severe log messages of the cache callbacks through the Hashtable's own
         * toString.
         */
        @Override
        public String toString ()
        {
            return "LDevCapacity [mVolumeKind=" + mVolumeKind
                            + ", capacityAllocatedLDevs=" + capacityAllocatedLDevs
                            + ", capacityUnallocatedLDevs=" + capacityUnallocatedLDevs
                            + ", capacityReservedLDevs=" + capacityReservedLDevs
                            + ", capacityFreespace=" + capacityFreespace
                            + ", numberOfAllocatedLDEVs=" + numberOfAllocatedLDEVs
                            + ", numberOfUnallocatedLDEVs=" + numberOfUnallocatedLDEVs
                            + ", numberOfReservedLDEVs=" + numberOfReservedLDEVs
                            + ", numberOfECCGroups=" + numberOfECCGroups + "]";
        }		
	}
	
	/**
	 * Names the eight rows of the table; each constant's display name, returned by toString,
	 * becomes the LDEVType value, the suffix of InstanceID, and the text that getEnum matches. For
	 * example, DPOpen is shown as "Open DP".
	 */
	private enum VolumeKind
	{
		InternalOpen("InternalOpenCapacity"),
		InternalMainframe("InternalMainframeCapacity"),
		ExternalOpen("ExternalOpenCapacity"),
		ExternalMainframe("ExternalMainframeCapacity"),
	    DPOpen("Open DP"),
	    VirtualOpenOther("Open Other Virtual"),
	    DPMainframe("Mainframe DP"),
	    VirtualMainframeOther("Mainframe Other Virtual"),
		;
		
		private final String mDisplayName;
		
	    /**
	     * Looks a kind up by display name, not by constant name: "Open DP" gives DPOpen, while
	     * "DPOpen" gives null. The match is case-sensitive, enumClz is not consulted, and a null
	     * val throws NullPointerException, so callers check for null first.
	     */
	    public static VolumeKind getEnum (Class<VolumeKind> enumClz, String val)
	    {
	        if (val.equals (InternalOpen.toString ()))
            {
	            return InternalOpen;
            }
	        if (val.equals (InternalMainframe.toString ()))
            {
	            return InternalMainframe;
            }
            if (val.equals (ExternalOpen.toString ()))
            {
                return ExternalOpen;
            }
            if (val.equals (ExternalMainframe.toString ()))
            {
                return ExternalMainframe;
            }
            if (val.equals (DPOpen.toString ()))
            {
                return DPOpen;
            }
            if (val.equals (VirtualOpenOther.toString ()))
            {
                return VirtualOpenOther;
            }
            if (val.equals (DPMainframe.toString ()))
            {
                return DPMainframe;
            }
            if (val.equals (VirtualMainframeOther.toString ()))
            {
                return VirtualMainframeOther;
            }
	        return null;
	    }
	    
		private VolumeKind (String displayName)
		{
		    mDisplayName = displayName;
		}

        @Override
        public String toString ()
        {
            return mDisplayName;
        }
	}

    /**
     * Receives the snapshot held before the cache change and compares its table with one built
     * from the current snapshot; a creation indication goes out for each kind present in the
     * current table but missing from the old one.
     */
    @Override
    public <T extends Serializable> void cacheItemAdded (T pObj)
    {
        if (isListening ())
        {
            try
            {
                Hashtable<VolumeKind, LDevCapacity> oldCaps = getLDevCapacity (((LDEVCapacityInfo) pObj));
                // Passing null makes getLDevCapacity fetch the current snapshot; the cast selects
                // the parameter type for the null literal.
                Hashtable<VolumeKind, LDevCapacity> newCaps = getLDevCapacity ((LDEVCapacityInfo) null);

                if ((oldCaps != null) && (newCaps != null))
                {
                    Enumeration<VolumeKind> keys = newCaps.keys ();
                    while (keys.hasMoreElements ())
                    {
                        VolumeKind currentKey = keys.nextElement ();
                        LDevCapacity oldCap = oldCaps.get (currentKey);
                        if (oldCap == null)
                        {
                            // volume kind not in old capacities 
                            CIMObjectPath op = new CIMObjectPath (null, JServerProperties.getServerHost (), null,
                                            ProviderLibs.getImplementationNamespace (),
                                            "HITACHI_LDEVInfoMaintenance", null,
                                            "http://schemas.storage.example/wbem/wsman/1/vsp");
                            // The path supplies only the host, namespace and schema;
                            // generateObjectPath, called inside generateInstance, sets the class
                            // name and the row's InstanceID key.
                            CIMInstance sourceInstance = generateInstance (op, true, true, null,
                                            newCaps.get (currentKey));
                            // An indication is built and delivered per kind, so one callback can
                            // send several events.
                            IndicationHelper helper = new IndicationHelper (mHandle);
                            CIMInstance indication = helper.createInstCreationInstance (sourceInstance);
                            mHandle.deliverEvent (indication, null);                            
                        }
                    }
                }
                else
                {
                    mLogger.severe ("Unable to find the old or new HITACHI_LDEVInfoMaintenance old: " + oldCaps 
                	        + ", new: " +  newCaps);
                }
            }
            catch (Throwable t)
            {
		// Every failure, including a failed cast of pObj to LDEVCapacityInfo, is logged here and
		// not thrown back to the caller.
		mLogger.log (Level.SEVERE, 
			     "Caught exception trying to generate a HITACHI_LDEVInfoMaintenance added indication instance",
			     t);
            }
        }
    }

    /**
     * Mirrors cacheItemAdded: walks the old table and sends a deletion indication, built from the
     * old row, for each kind absent from the current table.
     */
    @Override
    public <T extends Serializable> void cacheItemDeleted (T pObj)
    {
        if (isListening ())
        {
            try
            {
                Hashtable<VolumeKind, LDevCapacity> oldCaps = getLDevCapacity (((LDEVCapacityInfo) pObj));
                Hashtable<VolumeKind, LDevCapacity> newCaps = getLDevCapacity ((LDEVCapacityInfo) null);

                if ((oldCaps != null) && (newCaps != null))
                {
                    Enumeration<VolumeKind> keys = oldCaps.keys ();
                    while (keys.hasMoreElements ())
                    {
                        VolumeKind currentKey = keys.nextElement ();
                        LDevCapacity newCap = newCaps.get (currentKey);
                        if (newCap == null)
                        {
                            // volume kind not in new capacities 
                            CIMObjectPath op = new CIMObjectPath (null, JServerProperties.getServerHost (), null,
                                            ProviderLibs.getImplementationNamespace (),
                                            "HITACHI_LDEVInfoMaintenance", null,
                                            "http://schemas.storage.example/wbem/wsman/1/vsp");
                            // The old row is rendered because the kind has no current row to show.
                            CIMInstance sourceInstance = generateInstance (op, true, true, null,
                                            oldCaps.get (currentKey));
                            IndicationHelper helper = new IndicationHelper (mHandle);
                            CIMInstance indication = helper.createInstDeletionInstance (sourceInstance);
                            mHandle.deliverEvent (indication, null);                            
                        }
                    }
                }
                else
                {
                    mLogger.severe ("Unable to find the old or new HITACHI_LDEVInfoMaintenance old: " + oldCaps 
                	        + ", new: " + newCaps);
                }
            }
            catch (Throwable t)
            {
		mLogger.log (Level.SEVERE, 
			     "Caught exception trying to generate a HITACHI_LDEVInfoMaintenance deleted indication instance",
			     t);
            }
        }
    }

    /**
     * Walks the old table's kinds and, where the old and current rows differ under equals,
     * delivers a modification indication carrying both renderings. For example, if only the
     * reserved count of the Open DP row changes from 3 to 4, exactly one indication is sent, for
     * that kind.
     */
    @Override
    public <T extends Serializable> void cacheItemModified (T pObj)
    {
        if (isListening ())
        {
            try
            {
                Hashtable<VolumeKind, LDevCapacity> oldCaps = getLDevCapacity (((LDEVCapacityInfo) pObj));
                Hashtable<VolumeKind, LDevCapacity> newCaps = getLDevCapacity ((LDEVCapacityInfo) null);

                if ((oldCaps != null) && (newCaps != null))
                {
                    Enumeration<VolumeKind> keys = oldCaps.keys ();
                    while (keys.hasMoreElements ())
                    {
                        VolumeKind currentKey = keys.nextElement ();
                        LDevCapacity oldCap = oldCaps.get (currentKey);
                        LDevCapacity newCap = newCaps.get (currentKey);
                        // A kind missing from the current table gives a null newCap, which equals
                        // reports as unequal.
                        if (!oldCap.equals (newCap))
                        {
                            CIMObjectPath op = new CIMObjectPath (null, JServerProperties.getServerHost (), null,
                                            ProviderLibs.getImplementationNamespace (),
                                            "HITACHI_LDEVInfoMaintenance", null,
                                            "http://schemas.storage.example/wbem/wsman/1/vsp");
                            // The previous and source instances share one path, since InstanceID
                            // depends only on the system name and the kind.
                            CIMInstance prevInstance = generateInstance (op, false, true, null, oldCap);
                            CIMInstance sourceInstance = generateInstance (op, true, true, null, newCap);
                            IndicationHelper helper = new IndicationHelper (mHandle);
                            CIMInstance indication = helper.createInstModificationInstance (sourceInstance,
                                            prevInstance);

                            mHandle.deliverEvent (indication, null);
                        }
                    }
                }
                else
                {
                    mLogger.severe ("Unable to find the old or new HITACHI_LDEVInfoMaintenance old: " + oldCaps 
                	        + ", new: " +  newCaps);
                }
            }
            catch (Throwable t)
            {
		mLogger.log (Level.SEVERE, 
			     "Caught exception trying to generate a HITACHI_LDEVInfoMaintenance modified indication instance",
			     t);
            }
        }
    }

    /**
     * Serves enumerate requests from a fresh snapshot, either filtered to one kind through
     * expectedValues or over all eight rows. The output form is chosen per row: a reference
     * through refInfo when one is given, otherwise an object path when isObjectPath is set,
     * otherwise a full instance.
     */
    @Override
	public void enumerate (CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
		    boolean includeClassOrigin,
		    String[] propertyList, String filterQueryLanguage, String filterQuery,
		    boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
	{
          try
          {
              // Optional filter on the LDEVType property.
              String expVolumeKind = null != expectedValues ? (String)expectedValues.get("LDEVType") : null;
              
              // The table is built before the filter is applied, so even a filtered request reads
              // the whole snapshot.
              Hashtable<VolumeKind, LDevCapacity> ldevCapacityHash = getLDevCapacity (null);
              
              if (null != expVolumeKind)
              {
                  // The filter must be a display name such as "Open DP"; an unknown value yields
                  // no kind, and the request finishes with nothing added.
                  VolumeKind expKind = VolumeKind.getEnum (VolumeKind.class, expVolumeKind);
                  LDevCapacity ldevCapacity = null != expKind ? ldevCapacityHash.get (expKind) : null;

                  if (null != ldevCapacity)
                  {
                      // refInfo takes precedence over isObjectPath.
                      if (null != refInfo) 
                      {
                      	CIMObjectPath retOP = generateObjectPath (op, ldevCapacity);
                      	refInfo.addReference(iter, retOP);
                      }
                      else if (isObjectPath)
                      {
                      	CIMObjectPath retOP = generateObjectPath (op, ldevCapacity);
                      	iter.add( retOP );
                      }
                      else
                      {
                          iter.add (generateInstance (op, localOnly, includeClassOrigin, propertyList, ldevCapacity));
                      }
                  }
              }
              else
              {
                  // Hashtable value order is unspecified, so rows may come back in any order.
                  Collection <LDevCapacity> c = ldevCapacityHash.values();
                  Iterator<LDevCapacity> vCountIter = c.iterator();
                  // Each branch calls next() exactly once, so each row yields one output.
                  while( vCountIter.hasNext() )
                  {
                      if (null != refInfo) 
                      {
                      	CIMObjectPath retOP = generateObjectPath (op, vCountIter.next());
                      	refInfo.addReference(iter, retOP);
                      }
                      else if (isObjectPath)
                      {
                      	CIMObjectPath retOP = generateObjectPath (op, vCountIter.next());
                      	iter.add( retOP );
                      }
                      else
                      {
                          iter.add (generateInstance (op, localOnly, includeClassOrigin, propertyList, vCountIter.next()));
                      }
                  }
              }
              // done marks the end of output even when the filter matched nothing.
              if (null != iter)
              {
                  iter.done ();
              }
          }
          catch (WBEMException we)
          {
              // On failure the iterator records the exception and is closed before the exception
              // propagates, so its consumer can see the error.
              if (null != iter)
              {
                  iter.setException (we);
                  iter.close ();
              }
              throw we;
          }
          catch (Throwable th)
          {
              // Any other failure is wrapped as CIM_ERR_FAILED, with the original kept as the
              // cause.
              WBEMException we = new WBEMException (WBEMException.CIM_ERR_FAILED, th.toString (), null, th);
              if (null != iter)
              {
                  iter.setException (we);
                  iter.close ();
              }
              throw we;
          }
	}

	/**
	 * Renders one LDevCapacity, passed as the single vararg, into an instance whose path comes
	 * from generateObjectPath. InstanceID and LDEVType are marked as keys, and every figure
	 * becomes a uint64 value through BigInteger.
	 */
	@Override
	public CIMInstance generateInstance (CIMObjectPath p, 
			                     boolean localOnly, 
			                     boolean includeClassOrigin,
			                     String[] propList,
			                     Object... o) throws Exception
	{
		// Exactly one element is required; zero or two arguments raise IllegalArgumentException
		// before any conversion.
		if (o.length != 1)
		{
			throw new IllegalArgumentException 
				( ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT + " " + "HITACHI_LDEVInfoMaintenance");
		}
		LDevCapacity ldevCapacity = (LDevCapacity)o[0];
		
          CIMInstance ret = null;
          try 
          {
			CIMObjectPath op = generateObjectPath(p, o);
			// keys[0] is the InstanceID property, the only key that generateObjectPath creates.
			CIMProperty<?>[] keys = op.getKeys();
			// The -1 freespace sentinel becomes a null value, so DP and virtual rows report
			// FreeSpaceSize as null while internal and external rows report the snapshot figure.
			// Any other negative figure would make the UnsignedInteger64 constructor throw, and
			// the catch below reports that as CIM_ERR_FAILED.
			CIMProperty<?>[] props = {
					keys[0],
					new CIMProperty<String> ("LDEVType", CIMDataType.STRING_T, ldevCapacity.getVolumeKind().toString(), true),
					new CIMProperty<UnsignedInteger64> ("AllocatedLDEVSize", CIMDataType.UINT64_T, 
					      new UnsignedInteger64(BigInteger.valueOf (ldevCapacity.getCapacityAllocatedLDevs ())), false),
                    new CIMProperty<UnsignedInteger64> ("UnallocatedLDEVSize", 
                          CIMDataType.UINT64_T, new UnsignedInteger64(BigInteger.valueOf (ldevCapacity.getCapacityUnallocatedLDevs ())), false),
                    new CIMProperty<UnsignedInteger64> ("ReservedLDEVSize", 
                          CIMDataType.UINT64_T, new UnsignedInteger64(BigInteger.valueOf (ldevCapacity.getCapacityReservedLDevs ())), false),
                    new CIMProperty<UnsignedInteger64> ("FreeSpaceSize", CIMDataType.UINT64_T, 
                          (-1L == ldevCapacity.getCapacityFreespace()) ? null : 
                          new UnsignedInteger64(BigInteger.valueOf (ldevCapacity.getCapacityFreespace ())), false),
                    new CIMProperty<UnsignedInteger64> ("NumberOfAllocatedLDEVs", 
                          CIMDataType.UINT64_T, new UnsignedInteger64(BigInteger.valueOf (ldevCapacity.getNumberOfAllocatedLDEVs ())), false),
                    new CIMProperty<UnsignedInteger64> ("NumberOfUnallocatedLDEVs", 
                          CIMDataType.UINT64_T, new UnsignedInteger64(BigInteger.valueOf (ldevCapacity.getNumberOfUnallocatedLDEVs ())), false),
                    new CIMProperty<UnsignedInteger64> ("NumberOfReservedLDEVs", 
                          CIMDataType.UINT64_T, new UnsignedInteger64(BigInteger.valueOf (ldevCapacity.getNumberOfReservedLDEVs ())), false),
                    new CIMProperty<UnsignedInteger64> ("NumberOfECCGroups", 
                          CIMDataType.UINT64_T, new UnsignedInteger64(BigInteger.valueOf (ldevCapacity.getNumberOfECCGroups ())), false),
			};
			ret = new CIMInstance(op, props);
		} 
          catch (Throwable th) 
          {
			// Only failures inside the try are wrapped; the argument check and the cast above it
			// throw their own exceptions unwrapped.
			throw new WBEMException (WBEMException.CIM_ERR_FAILED, th.toString (), null, th);
		}
          return ret;
	}

	/**
	 * Builds a path whose single key, InstanceID, is the storage system name, a dot and the kind's
	 * display name; scheme, host, port, namespace and schema come from op, and the class name is
	 * fixed.
	 */
	@Override
	public CIMObjectPath generateObjectPath (CIMObjectPath op, Object... o) throws Exception
	{
		// Unlike generateInstance, this method also rejects a null array.
		if (o == null || o.length != 1)
		{
			throw new IllegalArgumentException 
				( ProviderConstants.GENERATE_OBJECTPATH_ILLEGAL_ARGUMENT + " " + "HITACHI_LDEVInfoMaintenance");
		}
		LDevCapacity ldevCapacity = (LDevCapacity)o[0];
		
		CIMObjectPath ret = null;
		try 
		{
            String name = null;
            try
            {
                name = RMIObjectMapping.getEmbeddedRMIObjectMapping ().getStorageSystemName ();
            }
            catch (Exception e)
            {
                mLogger.log (Level.SEVERE, "Unable to get system name: " + e, e);
                // If the name lookup fails, the ID starts with "UNKNOWN", as in "UNKNOWN.Open DP",
                // so paths still differ per kind but no longer name the system.
                name = "UNKNOWN";
            }
            // getInstance reads the kind back from the end of this ID through
            // ProviderLibs.getEndString, so this format and that parsing must stay in step.
            name = name.concat (".");
            name = name.concat (ldevCapacity.getVolumeKind ().toString ());
            
			CIMProperty<?>[] keys = { 
					new CIMProperty<String> ("InstanceID", CIMDataType.STRING_T, name, true) 
			};
			ret = new CIMObjectPath (op.getScheme (), 
						 op.getHost (), 
						 op.getPort (),
						 op.getNamespace (), 
						 "HITACHI_LDEVInfoMaintenance", 
						 keys, 
						 op.getXmlSchemaName ());
		} 
		catch (Throwable th) 
		{
			throw new WBEMException (WBEMException.CIM_ERR_FAILED, th.toString (), null, th);
		}
		return ret;
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    public CIMInstance getInstance (CIMObjectPath op, boolean localOnly, 
		                    boolean includeClassOrigin, 
		                    String[] propertyList) throws WBEMException
    {
        // Resolves one instance by taking the kind from the end of InstanceID and rendering that
        // kind's row from a fresh snapshot; a missing key, an unknown kind or a missing row each
        // end in CIM_ERR_NOT_FOUND.
        try
        {

            // Locate the cim value "InstanceID" within the key set.
            String cvInstanceID = (null != op.getKey ("InstanceID")) ? 
                    (String)op.getKey ("InstanceID").getValue() : null;
                    
            if (null != cvInstanceID) 
            {

                // Break the instanceID up.
                String kindStr = ProviderLibs.getEndString (cvInstanceID);
                
                // Display names contain spaces, as in "Open Other Virtual", so the end string must
                // keep them for the match to succeed.
                VolumeKind volumeKind = VolumeKind.getEnum (VolumeKind.class, kindStr);
                
                if (null != volumeKind)
                {
                    Hashtable<VolumeKind, LDevCapacity> ldevCapacityHash = getLDevCapacity (null);
                    LDevCapacity ldevCapacity = ldevCapacityHash.get (volumeKind);
                  
                    if (null != ldevCapacity)
                    {
                        // The incoming op is passed on, but generateInstance rebuilds the path
                        // from its scheme, host, port, namespace and schema plus the computed
                        // InstanceID.
                        return generateInstance (op, localOnly, includeClassOrigin, propertyList, ldevCapacity);
                    }
                    
                }
                
            }
            
            throw new WBEMException (WBEMException.CIM_ERR_NOT_FOUND, op.toString ());
        }
        catch (WBEMException we)
        {
            // Rethrown as it is, so the NOT_FOUND raised above keeps its code instead of being
            // rewrapped as CIM_ERR_FAILED.
            throw we;
        }
        catch (Throwable th)
        {
            throw new WBEMException (WBEMException.CIM_ERR_FAILED, th.toString (), null, th);
        }

    }

	
	/**
	 * Converts one snapshot into the eight-row table; a null info means the current snapshot,
	 * fetched through the deprecated static accessor whose warning is suppressed here. Every
	 * returned table holds all eight kinds, each row built from the same snapshot.
	 */
	@SuppressWarnings("deprecation")
    private Hashtable<VolumeKind, LDevCapacity> getLDevCapacity (LDEVCapacityInfo info) throws Exception
	{
          if (info == null)
          {
              info = LDEVCapacityInfo.getLDEVCapacity ();
          }
          // Each call builds a new table, so callers can compare tables from two snapshots without
          // the tables sharing any rows.
          Hashtable<VolumeKind, LDevCapacity> ret = new Hashtable<VolumeKind, LDevCapacity> ();
          
          
          LDevCapacity internalOpenCapacity = new LDevCapacity (VolumeKind.InternalOpen, info);
          LDevCapacity internalMainframeCapacity = new LDevCapacity (VolumeKind.InternalMainframe, info);
          LDevCapacity externalOpenCapacity = new LDevCapacity (VolumeKind.ExternalOpen, info);
          LDevCapacity externalMainframeCapacity = new LDevCapacity (VolumeKind.ExternalMainframe, info);
          LDevCapacity DPOpenCapacity = new LDevCapacity (VolumeKind.DPOpen, info);
          LDevCapacity DPMainframeCapacity = new LDevCapacity (VolumeKind.DPMainframe, info);
          LDevCapacity VirtualOpenCapacity = new LDevCapacity (VolumeKind.VirtualOpenOther, info);
          LDevCapacity virtualMainframeCapacity = new LDevCapacity (VolumeKind.VirtualMainframeOther, info);
          
          ret.put (VolumeKind.InternalOpen, internalOpenCapacity);
          ret.put (VolumeKind.InternalMainframe, internalMainframeCapacity);
          ret.put (VolumeKind.ExternalOpen, externalOpenCapacity);
          ret.put (VolumeKind.ExternalMainframe, externalMainframeCapacity);
          ret.put (VolumeKind.DPOpen, DPOpenCapacity);
          ret.put (VolumeKind.DPMainframe, DPMainframeCapacity);
          ret.put (VolumeKind.VirtualOpenOther, VirtualOpenCapacity);
          ret.put (VolumeKind.VirtualMainframeOther, virtualMainframeCapacity);
          
          return ret;
      }
	
    /**
     * Matches the subscription query against three fixed strings, ignoring case, and sets or
     * clears the matching listening flag; any other query leaves the flags unchanged.
     */
    @Override
    public void processIndicationFilter (String query, boolean startListening)
    {
        // Captured before the flags change, so the change of state, not the current state, drives
        // registration.
        boolean oldListenState = isListening ();
        if ("SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_LDEVInfoMaintenance".equalsIgnoreCase (query))
        {
            if (startListening)
            {
                setListen4InstAdd (true);
            }
            else
            {
                setListen4InstAdd (false);
            }
        }
        else if ("SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_LDEVInfoMaintenance".equalsIgnoreCase (query))
        {
            if (startListening)
            {
                setListen4InstDel (true);
            }
            else
            {
                setListen4InstDel (false);
            }
        }
        else if ("SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_LDEVInfoMaintenance".equalsIgnoreCase (query))
        {
            if (startListening)
            {
                setListen4InstMod (true);
            }
            else
            {
                setListen4InstMod (false);
            }
        }
	
	// Registering only on the step from not listening to listening, and unregistering only on the
	// reverse step, keeps a second subscription from registering the callback again and keeps it
	// registered while isListening stays true.
	if ((oldListenState == false) &&
	    (isListening ()))
	{
	    CacheUpdater.registerUpdateCallback (CacheUpdater.CallBackType.LDEVCAPA,
						 this,
						 null);
	}
	else if ((oldListenState == true) &&
		 (!isListening ()))
	{
	    CacheUpdater.unregisterUpdateCallback (CacheUpdater.CallBackType.LDEVCAPA,
						   this,
						   null);
	}
    }	
}
