/*
 * Shared constants for the maintenance code: a native library name, CIM indication query strings
 * grouped in threes per maintenance class, a CIM datetime format pattern, and an enum that pairs
 * log files with their record sizes. All of them are static and set at class initialisation, so
 * nothing here holds per-instance state or changes at run time.
 */
package com.elbelio.smi.maintenance.common;

public class MaintenanceConstants {
	
	/**
	 * Bare library name with no directory or path.
	 */
	public static final String sharedLibName = "DsvphdsJNI";
    
    /**
     * Each maintenance class gets three queries, one per indication class: InstModification,
     * InstCreation and InstDeletion. Each query selects indications whose SourceInstance ISA the
     * named class, and ISA also matches subclasses of that class.
     */
    public final static String QUERY_ARRAYGROUPMAINT_INSTMODIFICATION = "SELECT * FROM HITACHI_InstModification " + 
                      "WHERE SourceInstance ISA HITACHI_ArrayGroupMaintenance";
    /**
     * Creation counterpart of the array group modification query.
     */
    public final static String QUERY_ARRAYGROUPMAINT_INSTCREATION = "SELECT * FROM HITACHI_InstCreation " + 
                      "WHERE SourceInstance ISA HITACHI_ArrayGroupMaintenance";
    /**
     * Deletion counterpart, same source class.
     */
    public final static String QUERY_ARRAYGROUPMAINT_INSTDELETION = "SELECT * FROM HITACHI_InstDeletion " + 
                      "WHERE SourceInstance ISA HITACHI_ArrayGroupMaintenance";

    /**
     * Same modification, creation and deletion pattern, for the LDEV extent maintenance class.
     */
    public final static String QUERY_LDEVEXTENTMAINT_INSTMODIFICATION = 
		"SELECT * FROM HITACHI_InstModification " + 
		"WHERE SourceInstance ISA HITACHI_LDEVExtentMaintenance";
    public final static String QUERY_LDEVEXTENTMAINT_INSTCREATION = 
		"SELECT * FROM HITACHI_InstCreation " + 
		"WHERE SourceInstance ISA HITACHI_LDEVExtentMaintenance";
    public final static String QUERY_LDEVEXTENTMAINT_INSTDELETION = 
		"SELECT * FROM HITACHI_InstDeletion " + 
		"WHERE SourceInstance ISA HITACHI_LDEVExtentMaintenance";

    /**
     * Same three-query pattern for the imported storage extent maintenance class.
     */
    public final static String QUERY_IMPORTEDSTORAGEEXTENTMAINT_INSTMODIFICATION = 
		"SELECT * FROM HITACHI_InstModification " + 
		"WHERE SourceInstance ISA HITACHI_ImportedStorageExtentMaintenance";
    public final static String QUERY_IMPORTEDSTORAGEEXTENTMAINT_INSTCREATION = 
		"SELECT * FROM HITACHI_InstCreation " + 
		"WHERE SourceInstance ISA HITACHI_ImportedStorageExtentMaintenance";
    public final static String QUERY_IMPORTEDSTORAGEEXTENTMAINT_INSTDELETION = 
		"SELECT * FROM HITACHI_InstDeletion " + 
		"WHERE SourceInstance ISA HITACHI_ImportedStorageExtentMaintenance";

    /**
     * Same pattern for the SCSI arbitrary logical unit maintenance class.
     */
    public final static String QUERY_SCSIARBITRARYLOGICALUNITMAINT_INSTMODIFICATION = 
		"SELECT * FROM HITACHI_InstModification " + 
		"WHERE SourceInstance ISA HITACHI_SCSIArbitraryLogicalUnitMaintenance";
    public final static String QUERY_SCSIARBITRARYLOGICALUNITMAINT_INSTCREATION = 
		"SELECT * FROM HITACHI_InstCreation " + 
		"WHERE SourceInstance ISA HITACHI_SCSIArbitraryLogicalUnitMaintenance";
    public final static String QUERY_SCSIARBITRARYLOGICALUNITMAINT_INSTDELETION = 
		"SELECT * FROM HITACHI_InstDeletion " + 
		"WHERE SourceInstance ISA HITACHI_SCSIArbitraryLogicalUnitMaintenance";

    /**
     * Same pattern for the SCSI protocol controller maintenance class.
     */
    public final static String QUERY_SCSIPROTOCOLCONTROLLERMAINT_INSTMODIFICATION = 
		"SELECT * FROM HITACHI_InstModification " + 
		"WHERE SourceInstance ISA HITACHI_SCSIProtocolControllerMaintenance";
    public final static String QUERY_SCSIPROTOCOLCONTROLLERMAINT_INSTCREATION = 
		"SELECT * FROM HITACHI_InstCreation " + 
		"WHERE SourceInstance ISA HITACHI_SCSIProtocolControllerMaintenance";
    public final static String QUERY_SCSIPROTOCOLCONTROLLERMAINT_INSTDELETION = 
		"SELECT * FROM HITACHI_InstDeletion " + 
		"WHERE SourceInstance ISA HITACHI_SCSIProtocolControllerMaintenance";

    /**
     * Same pattern for the storage hardware ID maintenance class.
     */
    public final static String QUERY_STORAGEHARDWAREIDMAINT_INSTMODIFICATION = 
		"SELECT * FROM HITACHI_InstModification " + 
		"WHERE SourceInstance ISA HITACHI_StorageHardwareIDMaintenance";
    public final static String QUERY_STORAGEHARDWAREIDMAINT_INSTCREATION = 
		"SELECT * FROM HITACHI_InstCreation " + 
		"WHERE SourceInstance ISA HITACHI_StorageHardwareIDMaintenance";
    public final static String QUERY_STORAGEHARDWAREIDMAINT_INSTDELETION = 
		"SELECT * FROM HITACHI_InstDeletion " + 
		"WHERE SourceInstance ISA HITACHI_StorageHardwareIDMaintenance";
    

    /**
     * Same pattern for the program product maintenance class.
     */
    public final static String QUERY_PROGRAMPRODUCTMAINTENANCEMAINT_INSTMODIFICATION = 
		"SELECT * FROM HITACHI_InstModification " + 
		"WHERE SourceInstance ISA HITACHI_ProgramProductMaintenance";
    public final static String QUERY_PROGRAMPRODUCTMAINTENANCEMAINT_INSTCREATION = 
		"SELECT * FROM HITACHI_InstCreation " + 
		"WHERE SourceInstance ISA HITACHI_ProgramProductMaintenance";
    public final static String QUERY_PROGRAMPRODUCTMAINTENANCEMAINT_INSTDELETION = 
		"SELECT * FROM HITACHI_InstDeletion " + 
		"WHERE SourceInstance ISA HITACHI_ProgramProductMaintenance";
    /***********************HITACHI_LDEVINFOMAINT**************************************************************/
    
    public final static String QUERY_LDEVINFOMAINT_INSTMODIFICATION = 
		"SELECT * FROM HITACHI_InstModification " + 
		"WHERE SourceInstance ISA HITACHI_LDEVInfoMaintenance";
    /**
     * Creation query for the LDEV info class; its modification query is the constant just above.
     */
    public final static String QUERY_LDEVINFOMAINT_INSTCREATION = 
		"SELECT * FROM HITACHI_InstCreation " + 
		"WHERE SourceInstance ISA HITACHI_LDEVInfoMaintenance";
    public final static String QUERY_LDEVINFOMAINT_INSTDELETION = 
		"SELECT * FROM HITACHI_InstDeletion " + 
		"WHERE SourceInstance ISA HITACHI_LDEVInfoMaintenance";
    
    
    /***********************HITACHI_PDEVINFOMAINT**************************************************************/
    
    public final static String QUERY_PDEVINFOMAINT_INSTMODIFICATION = 
		"SELECT * FROM HITACHI_InstModification " + 
		"WHERE SourceInstance ISA HITACHI_PDEVInfoMaintenance";
    /**
     * Creation query for the PDEV info class, following the same layout as the LDEV info group.
     */
    public final static String QUERY_PDEVINFOMAINT_INSTCREATION = 
		"SELECT * FROM HITACHI_InstCreation " + 
		"WHERE SourceInstance ISA HITACHI_PDEVInfoMaintenance";
    public final static String QUERY_PDEVINFOMAINT_INSTDELETION = 
		"SELECT * FROM HITACHI_InstDeletion " + 
		"WHERE SourceInstance ISA HITACHI_PDEVInfoMaintenance";
    

    /**
     * For a SimpleDateFormat set to UTC: the milliseconds fill the first three of the six
     * microsecond digits, so 123 ms prints as 123000, and the offset is +000 minutes.
     */
    public final static String CIMDATETIME_FORMAT_STR = "yyyyMMddHHmmss.SSS'000+000'";
    
    /**
     * Pairs a log file path with a record size. The doubled backslashes are Java escapes, so each
     * path holds single backslashes.
     */
    public enum HDSLogTypes {
        SSBLOG("c:\\dkc200\\log\\ssb.log", 448),
        SIMLOG("c:\\dkc200\\log\\sim.log", 480);
        
        /**
         * Both values are set only by the constructor and exposed through getters, with no setter.
         */
        private String fileName;
        private int recordSize;
        private HDSLogTypes(String newFileName, int newRecordsize) {
            this.fileName = newFileName;
            this.recordSize = newRecordsize;
        }
        
        public String getFileName() {
            return this.fileName;
        }
        
        /**
         * Returns the size exactly as given to the constant, for example 448 for SSBLOG; no unit
         * is recorded in this enum.
         */
        public int getRecordSize() {
            return this.recordSize;
        }
    };
}
