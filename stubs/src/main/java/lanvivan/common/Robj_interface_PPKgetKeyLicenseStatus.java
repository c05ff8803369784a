// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

public interface Robj_interface_PPKgetKeyLicenseStatus extends Serializable
{
    long getLMeterCapacity();

    long getLUserSize();

    int getNAccountType();

    int getNDetailStatus();

    int getNInstallStatus();

    int getNKeyKind();

    int getNOverTerm();

    int getNPermitVolume();

    int getNRemainingTerm();

    int getNScreenStatus();

    String getStrPPID();

    String getStrPPName();
}
