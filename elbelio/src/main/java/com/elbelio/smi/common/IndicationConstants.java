/*
 * Holds CQL filter queries, as string constants, for subscribing to CIM lifecycle indications.
 * Each query selects all properties of one indication class (a creation, deletion or modification
 * event). It narrows the events with ISA to those whose SourceInstance is the named class or one
 * of its subclasses. Modification queries with an extra AND clause compare a SourceInstance
 * property with the same PreviousInstance property, so they match only when that value changed.
 * Three prefix constants let a caller build the same kind of query for a class not listed here.
 * The class has no state and no methods, and callers read the fields directly.
 */
package com.elbelio.smi.common;

/**
 * Every field is a compile-time constant expression, even those built with +, so Java inlines the
 * text into the classes that read it; after editing a string here, those classes must be
 * recompiled as well.
 */
public class IndicationConstants {

	/**
	 *  CIM_AuthorizedSubject (CQL)
	 **/
	public static final String QUERY_AUTHORIZEDSUBJECT_INSTCREATION
		= "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_AuthorizedSubject";
	/**
	 * Deletion counterpart of the creation query above; the two differ only in the indication
	 * class named after FROM.
	 */
	public static final String QUERY_AUTHORIZEDSUBJECT_INSTDELETION
		= "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_AuthorizedSubject";


	/**
	 *  CIM_ComputerSystem (CQL)
	 **/
	public static final String QUERY_COMPUTERSYSTEM_INSTCREATION
		= "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_ComputerSystem";
	/**
	 * Deletion events for CIM_ComputerSystem and any subclass, with no property condition.
	 */
	public static final String QUERY_COMPUTERSYSTEM_INSTDELETION
		= "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_ComputerSystem";
	/**
	 * Matches only when OperationalStatus differs between the new and previous instance. The
	 * property is class-qualified and uses [*], the CQL form that addresses all elements of an
	 * array property. The first fragment ends in a space so the joined text reads
	 * "CIM_ComputerSystem AND" instead of running the two words together.
	 */
	public static final String QUERY_COMPUTERSYSTEM_INSTMODIFICATION_OPSTATUS_NOTEQUAL_PREV
		= "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_ComputerSystem " +
				"AND SourceInstance.CIM_ComputerSystem::OperationalStatus[*] <> PreviousInstance.CIM_ComputerSystem::OperationalStatus[*]";
	
	/**
	 * Same change test written with the bare property name and no array index; the space before <>
	 * comes from the second literal.
	 */
	public static final String QUERY_COMPUTERSYSTEM_INSTMODIFICATION_OPSTATUS_NOTEQUAL_PREV2 =
				"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_ComputerSystem "+
				"AND SourceInstance.OperationalStatus" + " <> PreviousInstance.OperationalStatus";
	

	/**
	 * Third spelling of the test: class-qualified property without the [*] index. The numeric
	 * suffixes do not follow one scheme across groups, so read the string before choosing a
	 * constant.
	 */
	public static final String QUERY_COMPUTERSYSTEM_INSTMODIFICATION_OPSTATUS_NOTEQUAL_PREV3 =
				"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_ComputerSystem "+
				"AND SourceInstance.CIM_ComputerSystem::OperationalStatus" + " <> PreviousInstance.CIM_ComputerSystem::OperationalStatus";
	


	/**
	 *  CIM_DiskDrive (CQL)
	 **/
	public static final String QUERY_DISKDRIVE_INSTCREATION
		= "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_DiskDrive";
	/**
	 * Deletion query for CIM_DiskDrive. The disk-drive modification query further down uses the
	 * vendor-prefixed indication and device classes, not CIM_InstModification.
	 */
	public static final String QUERY_DISKDRIVE_INSTDELETION
		= "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_DiskDrive";


	/**
	 *  CIM_FCPort (CQL)
	 **/
	public static final String QUERY_FCPORT_INSTCREATION
		= "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_FCPort";
	/**
	 * Deletion events for ports; like every plain creation or deletion query here, it carries no
	 * property filter.
	 */
	public static final String QUERY_FCPORT_INSTDELETION
		= "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_FCPort";
	/**
	 * Class-qualified test on NetworkAddresses, so it matches whenever the port's address list
	 * differs from its previous value.
	 */
	public static final String QUERY_FCPORT_INSTMODIFICATION_NETWORKADDRESSES_NOTEQUAL_PREV
		= "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_FCPort " +
				"AND SourceInstance.CIM_FCPort::NetworkAddresses <> PreviousInstance.CIM_FCPort::NetworkAddresses";
	/**
	 * Bare-name OperationalStatus test. In this group the unsuffixed constant is the unqualified
	 * spelling, the reverse of the CIM_ComputerSystem group.
	 */
	public static final String QUERY_FCPORT_INSTMODIFICATION_OPSTATUS_NOTEQUAL_PREV
		= "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_FCPort " +
				"AND SourceInstance.OperationalStatus <> PreviousInstance.OperationalStatus";
	
	/**
	 * Class-qualified form of the test above.
	 */
	public static final String QUERY_FCPORT_INSTMODIFICATION_OPSTATUS_NOTEQUAL_PREV2
		= "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_FCPort " +
				"AND SourceInstance.CIM_FCPort::OperationalStatus <> PreviousInstance.CIM_FCPort::OperationalStatus";

	/**
	 * Speed change test, offered only in the bare-name form; a modification that leaves Speed
	 * unchanged does not match.
	 */
	public static final String QUERY_FCPORT_INSTMODIFICATION_SPEED_NOTEQUAL_PREV
		= "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_FCPort " +
				"AND SourceInstance.Speed <> PreviousInstance.Speed";


	/**
	 *  CIM_LogicalDevice (CQL)
	 **/
	public static final String QUERY_LOGICALDEVICE_INSTMODIFICATION_HEALTHSTATE_NOTEQUAL_PREV
		= "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_LogicalDevice " +
				"AND SourceInstance.CIM_LogicalDevice::HealthState <> PreviousInstance.CIM_LogicalDevice::HealthState";
	/**
	 * Bare-name twin of the class-qualified HealthState test above. The ISA clause on
	 * CIM_LogicalDevice also admits events for any subclass of it.
	 */
	public static final String QUERY_LOGICALDEVICE_INSTMODIFICATION_HEALTHSTATE_NOTEQUAL_PREV2
	= "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_LogicalDevice " +
			"AND SourceInstance.HealthState <> PreviousInstance.HealthState";


	/**
	 *  CIM_ProtocolControllerForUnit (CQL)
	 **/
	public static final String QUERY_PCFORUNIT_INSTCREATION
		= "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_ProtocolControllerForUnit";
	/**
	 * Deletion of the association instance that ties a protocol controller to a unit.
	 */
	public static final String QUERY_PCFORUNIT_INSTDELETION
		= "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_ProtocolControllerForUnit";
	/**
	 * No property filter, so it matches every modification of the association, whatever property
	 * changed.
	 */
	public static final String QUERY_PCFORUNIT_INSTMODIFICATION
		= "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_ProtocolControllerForUnit";


	/**
	 *  CIM_ProtocolController (CQL)
	 **/
	public static final String QUERY_PROTOCOLCONTROLLER_INSTCREATION
		= "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_ProtocolController";
	/**
	 * Deletion counterpart for protocol controllers; this group has no modification query.
	 */
	public static final String QUERY_PROTOCOLCONTROLLER_INSTDELETION
		= "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_ProtocolController";


	/**
	 *  CIM_RedundancySet (CQL)
	 **/
	public static final String QUERY_REDUNDANCYSET_INSTMODIFICATION_REDUNDANCYSTATUS_NOTEQUAL_PREV
		= "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_RedundancySet " +
				"AND SourceInstance.RedundancyStatus <> PreviousInstance.RedundancyStatus";
	/**
	 * Class-qualified form of the RedundancyStatus change test above.
	 */
	public static final String QUERY_REDUNDANCYSET_INSTMODIFICATION_REDUNDANCYSTATUS_NOTEQUAL_PREV2
		= "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_RedundancySet " +
				"AND SourceInstance.CIM_RedundancySet::RedundancyStatus <> PreviousInstance.CIM_RedundancySet::RedundancyStatus";
				


	/**
	 *  CIM_StoragePool (CQL)
	 **/
	public static final String QUERY_STORAGEPOOL_INSTCREATION
		= "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StoragePool";
	/**
	 * Deletion events for storage pools.
	 */
	public static final String QUERY_STORAGEPOOL_INSTDELETION
		= "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StoragePool";
	/**
	 * Fires only when TotalManagedSpace changes: a pool going from 100 to 200 matches, while a
	 * modification that leaves it at 100 does not.
	 */
	public static final String QUERY_STORAGEPOOL_INSTMODIFICATION_TOTALMANAGEDSPACE_NOTEQUAL_PREV
		= "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool " +
				"AND SourceInstance.CIM_StoragePool::TotalManagedSpace <> PreviousInstance.CIM_StoragePool::TotalManagedSpace";


	/**
	 *  CIM_StorageVolume (CQL)
	 **/
	public static final String QUERY_STORAGEVOLUME_INSTCREATION
		= "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StorageVolume";
	/**
	 * Deletion events for storage volumes.
	 */
	public static final String QUERY_STORAGEVOLUME_INSTDELETION
		= "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StorageVolume";
	/**
	 * Unfiltered modification query: it matches any change to a volume, including the
	 * OperationalStatus changes that the two constants below test for.
	 */
	public static final String QUERY_STORAGEVOLUME_INSTMODIFICATION
		= "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageVolume";
	/**
	 * Bare-name OperationalStatus change test for volumes.
	 */
	public static final String QUERY_STORAGEVOLUME_INSTMODIFICATION_OPSTATUS_NOTEQUAL_PREV
		= "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageVolume " +
				"AND SourceInstance.OperationalStatus <> PreviousInstance.OperationalStatus";
	
	/**
	 * Class-qualified form of the same test.
	 */
	public static final String QUERY_STORAGEVOLUME_INSTMODIFICATION_OPSTATUS_NOTEQUAL_PREV2
		= "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageVolume " +
				"AND SourceInstance.CIM_StorageVolume::OperationalStatus <> PreviousInstance.CIM_StorageVolume::OperationalStatus";
				


	/**
	 * Prefix for building a creation query at run time with a vendor-prefixed indication class. It
	 * ends with a space after ISA, so CREATION_STR + "X_Y" yields a complete query ending in "ISA
	 * X_Y"; without that space the class name would fuse with ISA.
	 */
	public static final String CREATION_STR 	= "SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA ";
	/**
	 * Modification prefix. A query built from it has no property comparison and so matches any
	 * change; a caller who appends an AND clause after the class name must put a space before it.
	 */
	public static final String MODIFICATION_STR = "SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA ";
	/**
	 * Deletion prefix, under the same trailing-space rule as the two above.
	 */
	public static final String DELETION_STR 	= "SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA ";

	/**
	 *  HITACHI_ArrayGroup (CQL) 
	 **/

	public static final String QUERY_ARRAYGROUP_INSTMODIFICATION =
		"SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_ArrayGroup";
	/**
	 * From here on each vendor-class query equals the matching *_STR prefix with the class name
	 * appended, written out in full as a literal.
	 */
	public static final String QUERY_ARRAYGROUP_INSTCREATION =
		"SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_ArrayGroup";
	/**
	 * Deletion query for the same class, equal to DELETION_STR plus the class name.
	 */
	public static final String QUERY_ARRAYGROUP_INSTDELETION =
		"SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_ArrayGroup";



	/**
	 *  HITACHI_StorageVolume (CQL) 
	 **/
	public static final String QUERY_STORAGEVOLUME_INSTMODIFICATION2 =
		"SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_StorageVolume";
	/**
	 * The trailing 2 keeps these names apart from the CIM_StorageVolume constants with the same
	 * base name; here it marks a different indication class, not a different property spelling.
	 */
	public static final String QUERY_STORAGEVOLUME_INSTCREATION2 =
		"SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_StorageVolume";
	/**
	 * Deletion events for the vendor storage-volume class.
	 */
	public static final String QUERY_STORAGEVOLUME_INSTDELETION2 =
		"SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_StorageVolume";



	/**
	 *  HITACHI_AuthorizedPrivilege (CQL) 
	 **/

	public static final String QUERY_AUTHORIZEDPRIVILEGE_INSTMODIFICATION =
		"SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_AuthorizedPrivilege";
	/**
	 * Creation events for the vendor privilege class.
	 */
	public static final String QUERY_AUTHORIZEDPRIVILEGE_INSTCREATION =
		"SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_AuthorizedPrivilege";
	/**
	 * Deletion events for the vendor privilege class.
	 */
	public static final String QUERY_AUTHORIZEDPRIVILEGE_INSTDELETION =
		"SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_AuthorizedPrivilege";



	/**
	 *  HITACHI_CompositeLDEVExtent (CQL) 
	 **/

	public static final String QUERY_COMPOSITELDEV_INSTMODIFICATION =
		"SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_CompositeLDEVExtent";
	/**
	 * Creation events for the composite extent class.
	 */
	public static final String QUERY_COMPOSITELDEV_INSTCREATION =
		"SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_CompositeLDEVExtent";
	/**
	 * Deletion events for the composite extent class.
	 */
	public static final String QUERY_COMPOSITELDEV_INSTDELETION =
		"SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_CompositeLDEVExtent";



	/**
	 *  HITACHI_LDEVExtent (CQL) 
	 **/

	public static final String QUERY_LDEVEXTENT_INSTMODIFICATION =
		"SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_LDEVExtent";
	/**
	 * Creation events for the extent class; ISA also admits any subclass.
	 */
	public static final String QUERY_LDEVEXTENT_INSTCREATION =
		"SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_LDEVExtent";
	/**
	 * Deletion events for the extent class.
	 */
	public static final String QUERY_LDEVEXTENT_INSTDELETION =
		"SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_LDEVExtent";


	/**
	 * HITACHI_DiskDrive (CQL)
	 */
	public static final String QUERY_DISKDRIVE_INSTMODIFICATION =
		"SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_DiskDrive";

	/**
	 * The suffix 2 avoids clashing with the CIM_DiskDrive creation and deletion constants; the
	 * modification constant above has no CIM counterpart and so has no suffix.
	 */
	public static final String QUERY_DISKDRIVE_INSTCREATION2 =
		"SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_DiskDrive";

	/**
	 * Deletion events for the vendor disk-drive class.
	 */
	public static final String QUERY_DISKDRIVE_INSTDELETION2 =
		"SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_DiskDrive";

	/**
	 * HITACHI_ImportedStorageExtent (CQL) 
	 */

	public static final String QUERY_IMPORTEDSTORAGEEXTENT_INSTMODIFICATION =
		"SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_ImportedStorageExtent";
	/**
	 * Creation events for the imported extent class.
	 */
	public static final String QUERY_IMPORTEDSTORAGEEXTENT_INSTCREATION =
		"SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_ImportedStorageExtent";
	/**
	 * Deletion events for the imported extent class.
	 */
	public static final String QUERY_IMPORTEDSTORAGEEXTENT_INSTDELETION =
		"SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_ImportedStorageExtent";
	
	
	/**
	 *HITACHI_SCSIArbitraryLogicalUnit (CQL) 
	 */
	public static final String QUERY_SCSIARBITRARYLOGICALUNIT_INSTMODIFICATION
		= "SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_SCSIArbitraryLogicalUnit";
	/**
	 * Creation events for the logical-unit class.
	 */
	public static final String QUERY_SCSIARBITRARYLOGICALUNIT_INSTCREATION
		= "SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_SCSIArbitraryLogicalUnit";
	/**
	 * Deletion events for the logical-unit class.
	 */
	public static final String QUERY_SCSIARBITRARYLOGICALUNIT_INSTDELETION
		= "SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_SCSIArbitraryLogicalUnit";

	
	/**
	 * HITACHI_SCSIProtocolController (CQL) 
	 */
	public static final String QUERY_SCSIPROTOCOLCONTROLLER_INSTMODIFICATION
		= "SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_SCSIProtocolController";
	/**
	 * Creation events for the vendor protocol-controller class.
	 */
	public static final String QUERY_SCSIPROTOCOLCONTROLLER_INSTCREATION
		= "SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_SCSIProtocolController";
	/**
	 * Deletion events for the vendor protocol-controller class.
	 */
	public static final String QUERY_SCSIPROTOCOLCONTROLLER_INSTDELETION
		= "SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_SCSIProtocolController";
	
	
	/**
	 * HITACHI_StorageProcessorCard (CQL)
	*/
	public static final String QUERY_STORAGEPROCESSORCARD_INSTMODIFICATION
		= "SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_StorageProcessorCard";
	/**
	 * Creation events for the processor-card class.
	 */
	public static final String QUERY_STORAGEPROCESSORCARD_INSTCREATION
		= "SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_StorageProcessorCard";
	/**
	 * Deletion events for the processor-card class.
	 */
	public static final String QUERY_STORAGEPROCESSORCARD_INSTDELETION
		= "SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_StorageProcessorCard";

	
	/**
	 * HITACHI_SCSIPCForSCSIArbitraryLogicalUnit (CQL)
	 */
	public static final String QUERY_SCSIPCFORSCSIARBITRARYLOGICALUNIT_INSTMODIFICATION
		= "SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_SCSIPCForSCSIArbitraryLogicalUnit";
	/**
	 * Creation of the association between a controller and a logical unit.
	 */
	public static final String QUERY_SCSIPCFORSCSIARBITRARYLOGICALUNIT_INSTCREATION
		= "SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_SCSIPCForSCSIArbitraryLogicalUnit";
	/**
	 * Deletion of that controller-to-unit association.
	 */
	public static final String QUERY_SCSIPCFORSCSIARBITRARYLOGICALUNIT_INSTDELETION
		= "SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_SCSIPCForSCSIArbitraryLogicalUnit";

	
	/**
	 * HITACHI_SCSIPCForStorageVolume (CQL)
	 */		
	public static final String QUERY_SCSIPCFORSTORAGEVOLUME_INSTMODIFICATION
		= "SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_SCSIPCForStorageVolume";
	/**
	 * Creation of the association between a controller and a storage volume.
	 */
	public static final String QUERY_SCSIPCFORSTORAGEVOLUME_INSTCREATION
		= "SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_SCSIPCForStorageVolume";
	/**
	 * Deletion of that controller-to-volume association.
	 */
	public static final String QUERY_SCSIPCFORSTORAGEVOLUME_INSTDELETION
		= "SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_SCSIPCForStorageVolume";

	
	/**
	 * HITACHI_CacheMemory (CQL)
	 */		
	public static final String QUERY_CACHEMEMORY_INSTMODIFICATION
		= "SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_CacheMemory";
	/**
	 * Creation events for the cache-memory class.
	 */
	public static final String QUERY_CACHEMEMORY_INSTCREATION
		= "SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_CacheMemory";
	/**
	 * Deletion events for the cache-memory class.
	 */
	public static final String QUERY_CACHEMEMORY_INSTDELETION
		= "SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_CacheMemory";

	
	/**
	 * HITACHI_DKUChassis (CQL)
	 */		
	public static final String QUERY_DKUCHASSIS_INSTMODIFICATION
		= "SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_DKUChassis";
	/**
	 * Creation events for the chassis class.
	 */
	public static final String QUERY_DKUCHASSIS_INSTCREATION
		= "SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_DKUChassis";
	/**
	 * Deletion events for the chassis class; this is the last vendor-prefixed group.
	 */
	public static final String QUERY_DKUCHASSIS_INSTDELETION
		= "SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_DKUChassis";

	
	/**
	 *  CIM_StorageSynchronized (CQL)
	 **/
	public static final String QUERY_STORAGESYNCHRONIZED_INSTCREATION
		= "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StorageSynchronized";
	/**
	 * Deletion of a CIM_StorageSynchronized association; the queries return to the standard
	 * CIM_Inst* indication classes here.
	 */
	public static final String QUERY_STORAGESYNCHRONIZED_INSTDELETION
		= "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StorageSynchronized";
	/**
	 * Matches only when SyncState changes, and is offered in the bare-name form only.
	 */
	public static final String QUERY_STORAGESYNCHRONIZED_INSTMODIFICATION_SYNSTATE_NOTEQUAL_PREV
		= "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageSynchronized " +
			"AND SourceInstance.SyncState <> PreviousInstance.SyncState";
			
	
	/**
	 * CIM_StorageHardwareID (CQL)
	 */
	public static final String QUERY_STORAGEHARDWAREID_INSTMODIFICATION_IDTYPE_NOTEQUAL_PREV
		= "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageHardwareID " +
			"AND SourceInstance.IDType <> PreviousInstance.IDType";
	/**
	 * Class-qualified form of the IDType change test above.
	 */
	public static final String QUERY_STORAGEHARDWAREID_INSTMODIFICATION_IDTYPE_NOTEQUAL_PREV2
	= "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageHardwareID " +
		"AND SourceInstance.CIM_StorageHardwareID::IDType <> PreviousInstance.CIM_StorageHardwareID::IDType";
	/**
	 * Bare-name StorageID change test.
	 */
	public static final String QUERY_STORAGEHARDWAREID_INSTMODIFICATION_STORAGEID_NOTEQUAL_PREV
		= "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageHardwareID " +
			"AND SourceInstance.StorageID <> PreviousInstance.StorageID";
	/**
	 * Class-qualified form of the StorageID change test.
	 */
	public static final String QUERY_STORAGEHARDWAREID_INSTMODIFICATION_STORAGEID_NOTEQUAL_PREV2
	= "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageHardwareID " +
		"AND SourceInstance.CIM_StorageHardwareID::StorageID <> PreviousInstance.CIM_StorageHardwareID::StorageID";
	/**
	 * Creation events for hardware IDs, with no property filter.
	 */
	public static final String QUERY_STORAGEHARDWAREID_INSTCREATION
		= "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StorageHardwareID";
	/**
	 * Deletion events for hardware IDs.
	 */
	public static final String QUERY_STORAGEHARDWAREID_INSTDELETION
		= "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StorageHardwareID";
		
	/**
	 * CIM_SCSIProtocolEndpoint (CQL)
	 */
	public static final String QUERY_SCSIPE_INSTCREATION
		= "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_SCSIProtocolEndpoint";
	/**
	 * Deletion events for SCSI protocol endpoints.
	 */
	public static final String QUERY_SCSIPE_INSTDELETION
		= "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_SCSIProtocolEndpoint";
	/**
	 * Bare-name OperationalStatus test. Here the bare form drops _PREV from its name and the
	 * qualified form below keeps it.
	 */
	public static final String QUERY_SCSIPE_INSTMODIFICATION_OPSTATUS_NOTEQUAL
		= "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_SCSIProtocolEndpoint " +
			"AND SourceInstance.OperationalStatus <> PreviousInstance.OperationalStatus";
	/**
	 * Class-qualified form of the endpoint OperationalStatus test.
	 */
	public static final String QUERY_SCSIPE_INSTMODIFICATION_OPSTATUS_NOTEQUAL_PREV
	= "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_SCSIProtocolEndpoint " +
		"AND SourceInstance.CIM_SCSIProtocolEndpoint::OperationalStatus <> PreviousInstance.CIM_SCSIProtocolEndpoint::OperationalStatus";
	
	/**
	 *  CIM_SAPAvailableForElement (CQL)
	 **/
	public static final String QUERY_SAPELEMENT_INSTCREATION
		= "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_SAPAvailableForElement";
	/**
	 * Deletion of the association that makes a service access point available to an element.
	 */
	public static final String QUERY_SAPELEMENT_INSTDELETION
		= "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_SAPAvailableForElement";

}
