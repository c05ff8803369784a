/*
 * Authenticates WBEM clients and records, for each thread, the client address and user name that
 * the static getters later return. authenticate fills both thread-locals first. Only when running
 * embedded does it take the first password credential and hand the check to SMISSecurityLib;
 * otherwise any subject is accepted. Each successful call returns a fresh random UUID string as
 * the session ID, and no session state is kept. initialize must run before an embedded
 * authenticate, because it starts SMISSecurityLib and its license check.
 */
package com.elbelio.jserver.soma;

import com.elbelio.smi.common.ProviderProperties;
import com.ws.wbem.GenericOperationErrors;
import com.ws.wbem.jserver.AuthService;
import com.ws.wbem.jserver.AuthServiceType;

import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import javax.cim.CIMObjectPath;
import javax.security.auth.Subject;
import javax.wbem.WBEMException;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;
import javax.wbem.provider.ProviderHandle;

/*
 *  Purpose:    Provide services for authenticating users and for 
 *              authorizing specific operations.
 */
public class HitachiAuthService implements AuthService 
{
    protected static Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");    
    /**
     * Thread-local, so requests on different server threads each see their own user and host. A
     * value stays on a pooled thread until the next authenticate on that thread overwrites it.
     */
    private static ThreadLocal<String> user = new ThreadLocal<String>();
    private static ThreadLocal<String> host = new ThreadLocal<String>();
    
    /**
     * Get the current host for this thread.
     * @return String
     */    
    public static String getHost()
    {
        return host.get();
    }
    
    /**
     * Get the current user name for this thread.
     * @return String
     */
    public static String getUserName()
    {
        return user.get();
    }
    
    public HitachiAuthService()
    {
        // Sets a JVM-wide system property that turns off unsafe TLS renegotiation in the JSSE
        // provider for every connection in the process.
        System.setProperty("sun.security.ssl.allowUnsafeRenegotiation","false");
    }

    public String authenticate(Subject subject, String clientIP) throws WBEMException
    {
        char[] password = null;
        
        host.set(clientIP);        
        Set<UserPrincipal> upSet = subject.getPrincipals(UserPrincipal.class);
        
        // With no UserPrincipal the user slot is left as it was, so it keeps any earlier value
        // from this thread, or null.
        if (!upSet.isEmpty()) {
            UserPrincipal up = upSet.iterator().next();
            user.set(up.getName());
        }

        /*
         * If running embedded authenticate with the subroutine SMISSecurityLib.authenticate()
         */        
        if (ProviderProperties.isEmbedded()) {
            /* check parameter for supported authentication schemes */
            Set<PasswordCredential> pcSet = subject.getPrivateCredentials(PasswordCredential.class);

            if (!pcSet.isEmpty()) {
                PasswordCredential pc = pcSet.iterator().next();
                password = pc.getUserPassword();
            }

            // A missing name or password is rejected before any lookup, for example a subject that
            // carries a principal but no PasswordCredential.
            if (null == user.get() || null == password)
                throw GenericOperationErrors.getAccessDeniedException();

            String pwd = new String(password);
            if(!authenticateUser(user.get(),pwd))
                throw GenericOperationErrors.getAccessDeniedException();
        }
        
        // not implementing sessions
        UUID x = UUID.randomUUID();
        // The UUID is not stored anywhere, so each login yields an unrelated session ID.
        return x.toString();
    }
    
    /**
     * Logs the attempt at FINER and returns SMISSecurityLib's verdict when embedded, or true
     * otherwise; authenticate only calls it in embedded mode.
     */
    private boolean authenticateUser(String username, String password) throws WBEMException
    {
        mLogger.finer("authenticate called: " + username);
        Boolean ret;

        if (ProviderProperties.isEmbedded()) {
            ret = SMISSecurityLib.authenticate(username,password);
        }
        else {
            ret = true;
        }
        
        mLogger.finer("authenticate completed: " + ret);
        return ret;
    }

    /* (non-Javadoc)
     * @see com.ws.wbem.jserver.AuthService#authorizeRequest(javax.security.auth.Subject, java.lang.String, java.lang.String, javax.cim.CIMObjectPath)
     */
    public void authorizeRequest(Subject subject, String operationName, String sessionID, CIMObjectPath target) throws WBEMException
    {}

    public void close() {}

    public AuthServiceType getType()
    {
        return AuthServiceType.OTHER;
    }

    /**
     * SMISSecurityLib.init creates the license manager that SMISSecurityLib.authenticate
     * dereferences, so this must run before any embedded login.
     */
    public void initialize(ProviderHandle providerClient)
    {
        System.setProperty("SN_LogPath","SMI-S");
        SMISSecurityLib.init();
    }

    public void sessionCompleted(String sessionID) {
    }

}
