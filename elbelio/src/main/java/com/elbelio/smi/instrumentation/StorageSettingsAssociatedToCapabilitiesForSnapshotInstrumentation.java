/*
 * Links a capabilities instance (Antecedent) to a snapshot setting (Dependent) and marks each link
 * as not the default setting. The superclass is given both class names, role names and
 * instrumentation objects. The two search-property methods turn an object path from one end into
 * an InstanceID filter for the other end.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderConstants;

import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

public final class StorageSettingsAssociatedToCapabilitiesForSnapshotInstrumentation
    extends BaseAssocInstrumentation {

  protected StorageSettingsAssociatedToCapabilitiesForSnapshotInstrumentation() {
    super("HITACHI_StorageSettingsAssociatedToCapabilitiesForSnapshot",
        "HITACHI_StorageCapabilities", "Antecedent",
        BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageCapabilitiesInstrumentation"),
        "HITACHI_StorageSettingForSnapshot", "Dependent",
        BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSettingForSnapshotInstrumentation"));
  }

  public CIMProperty<?>[] getAdditionalProperties() {
    // Each association instance carries DefaultSetting set to false.
    return new CIMProperty<?>[] { new CIMProperty<Boolean>("DefaultSetting", CIMDataType.BOOLEAN_T, false, false) };
  }

  public Hashtable<String, Object> getReference1SearchProperties(final CIMObjectPath snapSetting) {
    final Hashtable<String, Object> hTable = new Hashtable<String, Object>();

    // A null path or a path without an InstanceID key gives a null name.
    final String name = null != snapSetting && null != snapSetting.getKey("InstanceID")
        ? (String) snapSetting.getKey("InstanceID").getValue() : null;

    /*
     * The capabilities instance ID is the part of the snapshot setting instance ID after the first separator
     */
    hTable.put(
        "InstanceID",
        null == name ? null : name.substring(name.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR) + 1));

    // With no separator in the name, indexOf gives -1, so the substring starts at 0 and the whole
    // ID is used.
    return hTable;
  }

  public Hashtable<String, Object> getReference2SearchProperties(final CIMObjectPath storageCaps) {

    final Hashtable<String, Object> hTable = new Hashtable<String, Object>();

    final String name = null != storageCaps && null != storageCaps.getKey("InstanceID")
        ? (String) storageCaps.getKey("InstanceID").getValue() : null;

    // The capabilities InstanceID is used as the search value unchanged.
    hTable.put("InstanceID", name);

    return hTable;
  }

}
