// Plain stand-in of the host WBEM server's type: only the members the project calls.
package com.ws.wbem.provider.jobservice;

import javax.cim.CIMObjectPath;

/**
 * A job registered with the JobService: it gives its ConcreteJob and the elements it concerns.
 */
public interface JobImplementation
{
    CIMObjectPath[] getAffectedElements();

    String[] getAffectedJobElementClassName();

    String getAssociatedJobMethodResultClassName();

    CIM_ConcreteJob getJob();

    CIM_MethodResult getMethodResult();

    CIMObjectPath getOwningElement();

    String getOwningJobElementClassName();
}
