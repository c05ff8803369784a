// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

public interface Robj_interface_ODGDsetGuardRetention extends Serializable
{
    int getIErrorCode(int index);

    void setSLDKC(short ldkc);

    void setSCU(short cu);

    void setByGuardStatus(int ldev, byte guardStatus);

    void setIRetentionTerm(int ldev, int retentionTerm);
}
