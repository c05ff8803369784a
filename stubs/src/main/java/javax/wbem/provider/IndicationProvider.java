/*
 * This project's replacement of the JSR 48 API (javax.wbem.provider): only the members the project calls.
 */
package javax.wbem.provider;

import javax.cim.CIMInstance;
import javax.wbem.WBEMException;

/**
 * A provider of indications; the host tells it which subscriptions are active.
 */
public interface IndicationProvider {

    /**
     * Called once by the host before any operation.
     *
     * @param pHandle the host's services
     */
    void initialize(ProviderHandle pHandle) throws WBEMException;

    /**
     * Called once by the host when it unloads the provider.
     */
    void close() throws WBEMException;

    /**
     * A subscription to the filter begins.
     *
     * @param pFilter the indication filter
     * @param pListenerDestination the listener destination
     * @param pSubscription the subscription
     */
    void activateFilter(CIMInstance pFilter, CIMInstance pListenerDestination, CIMInstance pSubscription)
        throws WBEMException;

    /**
     * Checks that the filter may be subscribed to; throws when not.
     *
     * @param pFilter the indication filter
     * @param pListenerDestination the listener destination
     * @param pSubscription the subscription
     */
    void authorizeFilter(CIMInstance pFilter, CIMInstance pListenerDestination, CIMInstance pSubscription)
        throws WBEMException;

    /**
     * A subscription to the filter ends.
     *
     * @param pFilter the indication filter
     * @param pListenerDestination the listener destination
     * @param pSubscription the subscription
     */
    void deActivateFilter(CIMInstance pFilter, CIMInstance pListenerDestination, CIMInstance pSubscription)
        throws WBEMException;
}
