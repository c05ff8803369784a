/*
 * Serves CIM requests for FC port instances and declares which indication filters the provider
 * supports. The constructor binds an instrumentation object by class name; getInstance checks read
 * authorization and then returns the instance the instrumentation builds, while enumerate passes
 * the caller's iterator and request arguments to the instrumentation to be filled. Unlike the
 * association providers, this class answers no associator or reference requests.
 * getSupportedIndications returns a fixed static list of query strings, one per change the
 * provider can report.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provider class for the FC Port CIM_FCPort.
 *
 */
public class FCPort extends BaseProvider {
	/**
	 * Constructor
	 * <ul>
	 * <li>Methods: GetInstance, EnumerateInstances are supported.
	 * </ul>
	 */
    public FCPort() {
        super();
        // The named class supplies every instance this provider returns, so the string must match
        // that instrumentation class exactly.
        setInstrumentation(BaseInstrumentation
                .getInstrumentationInstance("com.elbelio.smi.instrumentation.FCPortInstrumentation"));
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // The two trailing nulls are the only values this provider adds; everything else is the
        // enumeration request as received.
        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList,
                filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
    }

    /** {@inheritDoc} */
    @SuppressWarnings("deprecation")
    public CIMInstance getInstance(final CIMObjectPath op, final boolean localOnly,
            final boolean includeClassOrigin, final String[] propertyList) throws WBEMException {
        // authorizeGet runs before the instrumentation, so a rejected caller triggers no instance
        // lookup.
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly, includeClassOrigin,
                propertyList);
    }

    /**
     * Supported indications are
     * <ul>
	 * <li>Instance Creation of CIM_FCPort</li>
	 * <li>Instance Deletion of CIM_FCPort</li>
	 * <li>Instance Modification occurs in NetworkAddresses property of CIM_FCPort</li>
	 * <li>Instance Modification occurs in OperationalStatus property of CIM_FCPort</li>
	 * <li>Instance Modification occurs in Speed property of CIM_FCPort</li>
	 * <li>Instance Modification occurs in HealthState property of CIM_LogicalDevice</li>
     * </ul>
     * {@inheritDoc}
     */
    @Override
    public String[] getSupportedIndications() {
        // The same static array is returned on every call, so every caller sees one shared list.
        return SUPPORTED_INDICATIONS;
    }

    /**
     * Eight queries in all: creation and deletion of CIM_FCPort, changes to NetworkAddresses and
     * to Speed, and changes to OperationalStatus and to HealthState, each of the last two written
     * twice, once with the class-qualified property name and once without. The HealthState filters
     * test ISA CIM_LogicalDevice, so they match any instance of that class or a subclass, not only
     * FC ports. Each fragment ends in a space before the next is joined, as in "WHERE " +
     * "SourceInstance", otherwise the keywords would run together. The field is static, so it is
     * filled when the class loads, before any call.
     */
    private static String[] SUPPORTED_INDICATIONS = {
            "SELECT * FROM CIM_InstCreation WHERE "
                    + "SourceInstance ISA CIM_FCPort",
            "SELECT * FROM CIM_InstDeletion WHERE "
                    + "SourceInstance ISA CIM_FCPort",
            "SELECT * FROM CIM_InstModification WHERE "
                    + "SourceInstance ISA CIM_FCPort AND "
                    + "SourceInstance.CIM_FCPort::NetworkAddresses <> "
                    + "PreviousInstance.CIM_FCPort::NetworkAddresses",
            "SELECT * FROM CIM_InstModification WHERE "
                    + "SourceInstance ISA CIM_FCPort AND "
                    + "SourceInstance.OperationalStatus <> "
                    + "PreviousInstance.OperationalStatus",
            "SELECT * FROM CIM_InstModification WHERE "
                    + "SourceInstance ISA CIM_FCPort AND "
                    + "SourceInstance.CIM_FCPort::OperationalStatus <> "
                    + "PreviousInstance.CIM_FCPort::OperationalStatus",
            "SELECT * FROM CIM_InstModification WHERE "
                    + "SourceInstance ISA CIM_FCPort AND "
                    + "SourceInstance.Speed <> "
                    + "PreviousInstance.Speed",
            "SELECT * FROM CIM_InstModification WHERE "
                    + "SourceInstance ISA CIM_LogicalDevice AND "
                    + "SourceInstance.CIM_LogicalDevice::HealthState <> "
                    + "PreviousInstance.CIM_LogicalDevice::HealthState",
            "SELECT * FROM CIM_InstModification WHERE "
                    + "SourceInstance ISA CIM_LogicalDevice AND "
                    + "SourceInstance.HealthState <> "
                    + "PreviousInstance.HealthState"
    };
}
