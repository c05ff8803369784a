/*
 * Lists the class name for imported storage extents and the names of its properties. These
 * properties describe the external storage behind each extent: vendor, product, serial number,
 * device and volume identifiers, and target port WWN.
 */
package com.elbelio.smi.providers.constants.hitachi;

import com.elbelio.smi.providers.constants.schema.cim.CIM_StorageExtentConstants;

public class HITACHI_ImportedStorageExtentConstants extends CIM_StorageExtentConstants {
    public static final String CCN_HITACHI_IMPORTEDSTORAGEEXTENT = "HITACHI_ImportedStorageExtent";
 
    /**
     * ConsistsOf is also declared, under the same name, in the primordial pool constants class.
     */
    public static final String CPN_CONSISTSOF = "ConsistsOf";
    public static final String CPN_EXTERNALSTORAGENAME = "ExternalStorageName";
    public static final String CPN_EXTERNALSTORAGESERIALNUMBER = "ExternalStorageSerialNumber";
    public static final String CPN_EXTERNALDEVICEID = "ExternalDeviceID";
    public static final String CPN_EXTERNALSTORAGEVOLUMENAME = "ExternalStorageVolumeName";
    public static final String CPN_EXTERNALSTORAGEPRODUCTNAME = "ExternalStorageProductName";
    public static final String CPN_EXTERNALVENDOR = "ExternalVendor";
    public static final String CPN_EXTERNALTARGETPORTWWN = "ExternalTargetPortWWN";
    public static final String CPN_EXTERNALDEVICENUMBER = "ExternalDeviceNumber";
    public static final String CPN_SVDEVICEIDS= "SVDeviceIDs";   
}
