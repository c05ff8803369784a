// Plain stand-in of the array's sign-in client for this project: only the members the project calls.
// It checks user and password against the plain user list named by the system property "smi.users.file"
// (a properties file: <user>.password, <user>.groups separated by ';', <user>.id) and refuses everyone
// else, or everyone when the property is unset or the file cannot be read.
package lanvivan.session.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lanvivan.session.client.exception.SJsessionAuthenticationException;
import lanvivan.sn2.com.SJcMessage;

public class SJsessionClient
{
    /**
     * System property naming the user list.
     */
    public static final String USERS_FILE_PROPERTY = "smi.users.file";

    private static final String FUNCTION_ID = "SESSION";
    private static final String MODULE_ID = "LOGIN";

    private final String applicationID;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    private SJsessionClient(String applicationID)
    {
        this.applicationID = applicationID;
    }

    /**
     * @param info "APPLICATIONID"
     */
    public static SJsessionClient getInstance(HashMap<String, String> info)
    {
        return new SJsessionClient(info.get("APPLICATIONID"));
    }

    /**
     * Signs a user in.
     *
     * @param userInfo "AUTHENTICATION_USERID", "AUTHENTICATION_PASSWORD", "LOGINTYPE"
     * @return "IDENTICAL_USERID" (Integer), "GLOBALSESSIONID" (String), "USERGROUPS" (String[])
     * @throws SJsessionAuthenticationException if the user is unknown or the password is wrong
     */
    public HashMap<?, ?> login(HashMap<String, String> userInfo) throws SJsessionAuthenticationException
    {
        String user = userInfo.get("AUTHENTICATION_USERID");
        String password = userInfo.get("AUTHENTICATION_PASSWORD");
        HashMap<String, Object> result = new HashMap<String, Object>();
        Properties users = loadUsers();
        String known = user == null ? null : users.getProperty(user + ".password");
        if (known != null) {
            result.put("IDENTICAL_USERID", Integer.valueOf(users.getProperty(user + ".id", "0").trim()));
        }
        if (known == null || !known.equals(password)) {
            throw new SJsessionAuthenticationException(
                new SJcMessage(FUNCTION_ID, MODULE_ID, "user or password not accepted for " + applicationID), result);
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.add(session);
        String groups = users.getProperty(user + ".groups", "");
        String[] groupList = groups.isEmpty() ? new String[0] : groups.split("\\s*;\\s*");
        result.put("GLOBALSESSIONID", session);
        result.put("USERGROUPS", groupList);
        return result;
    }

    /**
     * @param info "GLOBALSESSIONID"
     */
    public void logout(HashMap<String, String> info)
    {
        sessions.remove(info.get("GLOBALSESSIONID"));
    }

    public void finish()
    {
        sessions.clear();
    }

    private static Properties loadUsers()
    {
        Properties users = new Properties();
        String path = System.getProperty(USERS_FILE_PROPERTY);
        if (path != null) {
            try (Reader r = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
                users.load(r);
            } catch (IOException e) {
                users.clear();
            }
        }
        return users;
    }
}
