// Plain stand-in of the array's audit logger for this project: only the members the project calls.
// Each record is appended as one readable line to the file named by the system property
// "smi.audit.log" (default: smi-audit.log in java.io.tmpdir).
package lanvivan.smis;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import lanvivan.sn2.com.SJcException;
import lanvivan.sn2.com.utility.Logger.SJcAuditLogElemCon;
import lanvivan.sn2.com.utility.Logger.inf.SJcAuditLoggerInterface;

public class SJsmisLogger4SMIS implements SJcAuditLoggerInterface
{
    /**
     * System property naming the audit log file.
     */
    public static final String AUDIT_LOG_PROPERTY = "smi.audit.log";

    private final String uuid;
    private final String user;
    private final Integer userId;
    private final InetAddress addr;

    private SJsmisLogger4SMIS(String uuid, String user, Integer userId, InetAddress addr)
    {
        this.uuid = uuid;
        this.user = user;
        this.userId = userId;
        this.addr = addr;
    }

    /**
     * @param userId may be null (an unknown user)
     */
    public static SJcAuditLoggerInterface getLogger(String uuid, String user, Integer userId, InetAddress addr)
    {
        return new SJsmisLogger4SMIS(uuid, user, userId, addr);
    }

    public void putLog(SJcAuditLogElemCon con)
    {
        write(String.valueOf(con));
    }

    public void login(SJcException ex)
    {
        write("login refused code=" + ex.getMessage());
    }

    public void destroy()
    {
    }

    private void write(String record)
    {
        String path = System.getProperty(AUDIT_LOG_PROPERTY,
                                         System.getProperty("java.io.tmpdir") + java.io.File.separator + "smi-audit.log");
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " id=" + uuid + " user=" + user
            + " userId=" + userId + " address=" + (addr == null ? "-" : addr.getHostAddress()) + " " + record
            + System.lineSeparator();
        synchronized (SJsmisLogger4SMIS.class) {
            try (Writer w = new OutputStreamWriter(new FileOutputStream(path, true), StandardCharsets.UTF_8)) {
                w.write(line);
            } catch (IOException e) {
                throw new IllegalStateException("cannot write audit log " + path, e);
            }
        }
    }
}
