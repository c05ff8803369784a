/*
 * Serves CIM requests for fan instances and lists the indication filters the provider supports.
 * The constructor binds an instrumentation object by class name; getInstance checks read
 * authorization and then returns the instrumentation's instance, and enumerate hands the caller's
 * iterator to the instrumentation to fill. No associator or reference requests are handled here.
 * getSupportedIndications returns a fixed static list with one kind of event, a health-state
 * change.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provider class for the Fan CIM_Fan.
 *
 */
public class Fan extends BaseProvider {
    /**
     * Constructor
     * <ul>
	 * <li>Methods: GetInstance, EnumerateInstances are supported.
	 * </ul>
     */
    public Fan() {
        super();
        // The named instrumentation class produces every fan instance this provider returns.
        setInstrumentation(BaseInstrumentation
                .getInstrumentationInstance("com.elbelio.smi.instrumentation.FanInstrumentation"));
    }

    /** {@inheritDoc} */
    @SuppressWarnings("deprecation")
    public CIMInstance getInstance(final CIMObjectPath op, final boolean localOnly,
            final boolean includeClassOrigin, final String[] propertyList) throws WBEMException {
        // authorizeGet runs first, so a rejected caller never reaches the instrumentation.
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly, includeClassOrigin,
                propertyList);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // The two trailing nulls are added here; every other argument is the request as received.
        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList,
                filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
    }

    /**
     * Supported indications are
     * <ul>
	 * <li>Instance Modification occurs in HealthState property of CIM_LogicalDevice</li>
     * </ul>
     * {@inheritDoc}
     */
    @Override
    public String[] getSupportedIndications() {
        // Every call returns this same static array, shared by all callers.
        return SUPPORTED_INDICATIONS;
    }

    /**
     * Both queries report a HealthState change, one with the class-qualified property name and one
     * without, and both test ISA CIM_LogicalDevice rather than CIM_Fan, so they match any logical
     * device. The trailing spaces in "WHERE " and "AND " keep the keywords apart once the
     * fragments are joined.
     */
    private static String[] SUPPORTED_INDICATIONS = {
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
