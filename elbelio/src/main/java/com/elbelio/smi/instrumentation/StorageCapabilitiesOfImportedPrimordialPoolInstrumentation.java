package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.StorageCapabilitiesIMPL;

import javax.cim.UnsignedInteger16;

/**
 * Instrumentation for HITACHI_StorageCapabilitiesOfImportedPrimordialPool, the capabilities of
 * the pool of imported (external storage) volumes. One instance exists per managed storage
 * system, keyed by the system name, the separator and "ImportedPrimordial"; CreateSetting
 * (inherited) makes a HITACHI_GeneratedStorageSettingOfImportedPrimordialPool from it.
 * Enumeration, lookup and the methods are those of
 * {@link StorageCapabilitiesOfPrimordialPoolInstrumentation}.
 */
public class StorageCapabilitiesOfImportedPrimordialPoolInstrumentation extends
        StorageCapabilitiesOfPrimordialPoolInstrumentation {

    @Override
    protected String getCIMClassName() {
        return "HITACHI_StorageCapabilitiesOfImportedPrimordialPool";
    }

    @Override
    protected StorageCapabilitiesIMPL getCapabilities(String systemName) {
        return StorageCapabilitiesIMPL.getImportedPrimordialCaps(systemName);
    }

    /**
     * Imported volumes are open-system (fixed block) volumes.
     */
    @Override
    protected UnsignedInteger16[] getSupportedTypes() {
        return new UnsignedInteger16[] { ProviderConstants.UINT16_TWO };
    }
}
