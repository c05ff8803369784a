// Plain stand-in of the array's audit library type for this project: only the members the project calls.
package lanvivan.sn2.com.utility.Logger.inf;

import lanvivan.sn2.com.SJcException;
import lanvivan.sn2.com.utility.Logger.SJcAuditLogElemCon;

/**
 * Writes audit records for one user.
 */
public interface SJcAuditLoggerInterface
{
    void putLog(SJcAuditLogElemCon con);

    /**
     * Records a refused sign-in.
     */
    void login(SJcException ex);

    void destroy();
}
