// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

public interface Robj_interface_DCRgetAllDCRInfo extends Serializable
{
    byte getByCacheDCRMode();

    byte getByCachePrestaging();

    long getLCacheEndLBACylinder();

    long getLCacheSize();

    int getNCacheEndHead();

    int getNCacheStartHead();

    int getNLCacheStartLBACylinder();

    short getSCU();

    short getSLDEV();

    short getSLDKC();
}
