// Plain stand-in of the WBEM server (host) that loads the program: its command line.
package hostexample;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Starts the host with the system properties as its settings (-Dsmi.config.dir=... is needed),
 * then runs the CIM operations read one per line from the file given, or from stdin, as the user
 * given, and prints each result.
 * <p>
 * Usage: HostExample &lt;user&gt; &lt;password&gt; [operations-file]
 * <p>
 * Operations: EnumerateInstances &lt;class&gt; | GetInstance &lt;path&gt; |
 * Associators &lt;path&gt; [assocClass] [resultClass] | References &lt;path&gt; [assocClass] |
 * InvokeMethod &lt;path&gt; &lt;method&gt; name[:type]=value... | ModifyInstance &lt;path&gt; name[:type]=value... |
 * DeleteInstance &lt;path&gt; | Subscribe &lt;filter query&gt;. A class or path without namespace
 * gets the namespace of its class.
 */
public class HostExample {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: HostExample <user> <password> [operations-file]");
            System.exit(2);
        }
        Host host = new Host(System.getProperties(), System.out);
        int rc = 0;
        try {
            host.start();
            host.login(args[0], args[1]);
            InputStream in = args.length > 2 ? new FileInputStream(args[2]) : System.in;
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while (null != (line = reader.readLine())) {
                if (0 < line.trim().length() && !line.trim().startsWith("#")) {
                    System.out.println("> " + line.trim());
                    System.out.print(host.execute(line));
                    System.out.flush();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            rc = 1;
        } finally {
            host.close();
        }
        System.exit(rc);
    }
}
