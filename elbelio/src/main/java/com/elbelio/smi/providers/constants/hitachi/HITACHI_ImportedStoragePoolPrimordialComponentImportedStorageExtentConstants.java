/*
 * Names the component association that groups imported storage extents (PartComponent) under the
 * imported primordial pool (GroupComponent).
 */
package com.elbelio.smi.providers.constants.hitachi;

import com.elbelio.smi.providers.constants.schema.cim.CIM_ConcreteComponentConstants;

public class HITACHI_ImportedStoragePoolPrimordialComponentImportedStorageExtentConstants extends CIM_ConcreteComponentConstants {
  public static final String CCN_HITACHI_IMPORTEDSTORAGEPOOLPRIMORDIALCOMPONENTIMPORTEDSTORAGEEXTENT = "HITACHI_ImportedStoragePoolPrimordialComponentImportedStorageExtent";
   
  public static final String CPN_GROUPCOMPONENT= "GroupComponent";
  /**
   * Both end class names are read from their own constants classes, so a rename there carries over
   * here once this class is recompiled.
   */
  public static final String CCN_GROUPCOMPONENT = HITACHI_ImportedStoragePoolPrimordialConstants.CCN_HITACHI_IMPORTEDSTORAGEPOOLPRIMORDIAL;
      
  public static final String CPN_PARTCOMPONENT= "PartComponent";
  public static final String CCN_PARTCOMPONENT = HITACHI_ImportedStorageExtentConstants.CCN_HITACHI_IMPORTEDSTORAGEEXTENT;
}
