/*
 * Static security layer for the embedded SMI-S server: license-gated login, rights for each user,
 * and audit logging. init must run first; it creates the LicenseManager that gates authenticate
 * and both authorize methods. authenticate calls authenticateUser up to MAX_LOGIN_RETRIES times.
 * Each attempt logs in through the session client, maps the returned user groups to READ and WRITE
 * bits, stores them in mSecurityMap under the user name, and logs out at once. authorizeRead and
 * authorizeWrite later check that map, and audit uses its stored ID for audit log entries.
 */
package com.elbelio.jserver.soma;

import com.elbelio.smi.common.ProviderProperties;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.session.client.SJsessionClient;
import lanvivan.session.client.exception.SJsessionAuthenticationException;
import lanvivan.smis.SJsmisLogger4SMIS;
import lanvivan.sn2.com.SJcException;
import lanvivan.sn2.com.SJcMessage;
import lanvivan.sn2.com.utility.Logger.SJcAuditLogElemCon;
import lanvivan.sn2.com.utility.Logger.inf.SJcAuditLoggerInterface;

public class SMISSecurityLib {
    
    // static final strings
    private static final String LICENSE_NOT_VALID = "License not valid";
    /**
     * Groups are matched by exact string equality; GROUP1 grants READ and WRITE, GROUP2 grants
     * READ only.
     */
    private static final String GROUP1 = "Storage Administrator (View & Modify) User Group";
    private static final String GROUP2 = "Storage Administrator (View Only) User Group";
    /**
     * Counts total attempts, not extra retries: 2 means authenticateUser runs at most twice.
     */
    private static final int MAX_LOGIN_RETRIES = 2;
    
    // member variables
    protected static Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");
    /**
     * Keyed by user name; each successful login replaces the earlier entry, so rights follow the
     * latest login. It is a concurrent map because authorize and audit read it without the class
     * lock.
     */
    private static ConcurrentHashMap<String, SMISUserContextData> mSecurityMap = new ConcurrentHashMap<String, SMISUserContextData>();
    /**
     * Replaced on every authenticateUser call under the class lock; close finishes whichever
     * instance was set last.
     */
    private static SJsessionClient mClient = null;
    /**
     * Counter behind getMessageID, changed only inside that synchronized method.
     */
    private static Integer mMessageID = 0;
    private static LicenseManager mLicenseManager;
    
   /**
    * Writes one audit log entry for an operation and never throws: any failure is logged at SEVERE
    * and swallowed. The user's ID comes from mSecurityMap, or 0 if the user has no stored entry.
    */
   public static void audit(String username, String clientIP, String operationName, String parameter, 
                             HashMap<String, String> additionalInfo, String result) 
    {
        try 
        {
            mLogger.finest("audit()");
            SMISUserContextData data = mSecurityMap.get(username);
            
            // the client address is not passed to the audit logger
            InetAddress ipaddr = null; 
            // Each entry gets its own audit logger, created with a fresh random UUID string and
            // released by destroy after putLog.
            SJcAuditLoggerInterface logger = SJsmisLogger4SMIS.getLogger(UUID.randomUUID().toString(), username, data == null ? 0 : data.getID(), ipaddr);
            SJcAuditLogElemCon con = new SJcAuditLogElemCon();
            
            // functionName is hard coded.
            con.setFunctionName("ADT_FC_BASE");
            // Names over 20 characters keep only their first 19; a 25-character name is stored as
            // characters 0 to 18. Names of 20 or fewer pass unchanged.
            String newOperationName = operationName.length() > 20 ? operationName.substring(0, 19) : operationName;
            con.setOperationName(newOperationName);
            
            // parameter
            if (null != parameter) {
                // Same cut as the operation name; a null parameter leaves the field unset.
                String newParameter = parameter.length() > 20 ? parameter.substring(0, 19) : parameter;
                con.setOperationParameter(newParameter);
            }

            con.setOperationResult(result);

            String functionID = "220";
            String moduleID = "30";
            // Each entry takes the next six-digit sequence number from getMessageID.
            String msgID = getMessageID(); 
            SJcMessage mes = new SJcMessage(functionID, moduleID, msgID);
            
            con.setOperationErrorCode(mes);
            
            if (null != additionalInfo)
            	con.setAdditionalInfo(additionalInfo);
            
            mLogger.finest("audit()  putLog called");
            logger.putLog(con);
            logger.destroy();
            
            mLogger.finest("audit() completed");
        } 
 catch (Throwable t) 
 {
            StringBuilder msg = new StringBuilder(t.toString());
            msg.append(" while auditing ");
            msg.append(operationName);
            msg.append(". User: ");
            msg.append(username);
            msg.append(", parameter: ");
            msg.append(parameter);
            msg.append(", passed in result: ");
            msg.append(result);
            mLogger.log(Level.SEVERE, msg.toString(), t);
        }
    }
    
/*********************************************************
*    Mark Successful Operation in the Audit Log
*    Do NOT throw a  WBEMException as the operation for the caller was completed successfully.
****/
    public static void auditOperationCompletion(String username, String clientIP, String operationName, String parameter, 
                                                HashMap<String, String> additionalInfo)
    {
        audit(username, clientIP, operationName, parameter, additionalInfo, "Success");
    }

/*********************************************************
*    Mark Unsuccessful Operation in the Audit Log
****/
    public static void auditOperationFailure(String username, String clientIP, String operationName, String parameter, 
    		                                 HashMap<String, String> additionalInfo)
    {
        mLogger.finest("audit called for user " + username);
        // Differs from auditOperationCompletion only in the result string "Error" and the extra
        // trace logging around the call.
        audit(username, clientIP, operationName, parameter, additionalInfo, "Error");
        mLogger.finest("audit completed for user " + username);
    }
    
    /**
     * This code is called to AuthenticateUser
     * 
     * @param username
     * @param password
     * @return true if the user was authenticated
     */
    
    public static boolean authenticate(String username, String password)  
    {
        // Stays false while the license is not valid, so logins are refused while the license
        // thread is still polling or after it has failed.
        boolean ret = false;

        if(mLicenseManager.isValid()) {
            // Stops at the first success; with MAX_LOGIN_RETRIES of 2, a failed first attempt
            // leads to exactly one more.
            for (int i = 0; i < MAX_LOGIN_RETRIES && !ret; i++) {
                // The suffix is "st" on the first pass and "nd" otherwise, giving "1st of 2" and
                // "2nd of 2".
                mLogger.log( Level.INFO, "'authenticate' called for {0}, calling RMI API for the {1}{2} of {3} times.",
                             new Object[]{username, (i+1), (i == 0 ? "st" : "nd"), MAX_LOGIN_RETRIES});
                
                ret = authenticateUser(username, password);
                
                String msg = "User " + username + (ret ? " " : " not ") + "athenticated";
                if (!ret && i < MAX_LOGIN_RETRIES - 1)
                    msg += ", will retry";

                mLogger.info(msg);
            }
        } else {
            mLogger.severe("No valid license found, authenticate failed.");
        }
        
        return ret;
    }            

    /**
     * Makes one login round trip and returns true only if login, storing the rights, and logout
     * all finish without an exception. It is synchronized on the class, so logins run one at a
     * time and mClient is not replaced during a call. If logout throws after the put, the rights
     * are already stored even though false is returned.
     */
    private synchronized static boolean authenticateUser(String username, String password)
    {
        String applicationID = "SMIS";                
        String loginType     = "NOR";

        try 
 {
            mLogger.finest("Lib authenticate called: " + username);

            HashMap<String, String> info = new HashMap<String, String>();
            info.put("APPLICATIONID", applicationID);
            mLogger.finest("Lib authenticate getInstance");
            // A client instance is fetched for every attempt and kept in mClient for close.
            mClient = SJsessionClient.getInstance(info);
            mLogger.finest("Lib authenticate getInstance completed");
            
            try 
 {
                HashMap<String, String> user_info = new HashMap<String, String>();
                
                user_info.put("AUTHENTICATION_USERID",   username);
                user_info.put("AUTHENTICATION_PASSWORD", password);
                user_info.put("LOGINTYPE",               loginType);

                mLogger.finest("Lib authenticate login");
                // The returned map is expected to hold IDENTICAL_USERID, GLOBALSESSIONID and
                // USERGROUPS. If USERGROUPS is absent, the loop below throws and the outer handler
                // turns that into false.
                HashMap<?, ?> ret = mClient.login(user_info);
                mLogger.finest("Lib authenticate login completed");
                
                Integer userID  = (Integer)ret.get("IDENTICAL_USERID");
                String sessionID = (String)ret.get("GLOBALSESSIONID");
                
                String[] groups = (String[])ret.get("USERGROUPS");
                
                int rights = SMISRights.NONE;
                
                // Rights add up across groups: a user in GROUP1 gets READ | WRITE = 3, GROUP2
                // alone gives READ = 1, and no known group leaves NONE = 0.
                for (String group: groups)
                {
                    if (group.equals(GROUP1)) {
                        rights |= SMISRights.WRITE;
                        rights |= SMISRights.READ;
                    }

                    if (group.equals(GROUP2)) {
                        rights |= SMISRights.READ;
                    }
                }

                mLogger.finest("Lib authenticate put");
                // Stored even when rights are NONE, so a later authorize call finds the entry but
                // still denies.
                mSecurityMap.put(username, new SMISUserContextData(username, userID, sessionID, groups, rights));
                mLogger.finest("Lib authenticate put completed");

                // Logout                                           
                HashMap<String, String> logout_info = new HashMap<String, String>();
                logout_info.put("GLOBALSESSIONID", sessionID);
                mLogger.finest("Lib authenticate logout");
                // The session is closed right away; only the stored rights outlive this call.
                mClient.logout(logout_info);
                mLogger.finest("Lib authenticate logout completed");
            }
 catch (SJsessionAuthenticationException ex) 
 {
                // A rejected login is logged at SEVERE and then recorded as a failed login in the
                // audit log, using the user ID carried in the exception's auth result.
                SJcMessage sjMsg = ex.getMsg();
                mLogger.log( Level.SEVERE, "Lib authenticate EXCEPTION Msg:\n" + sjMsg.getMsgID() + "\nFunction ID: " + sjMsg.getFunctionID() 
                            + "\nModule ID: " + sjMsg.getModuleID() + "\nEXCEPTION: " + ex.toString(), ex);

                // record the failed login in the audit log
                HashMap<?, ?> exInfo = ex.getAuthResult();
                Integer identicalID = (Integer)exInfo.get("IDENTICAL_USERID");

                // the client address is not available here
                InetAddress inet = null;
                SJcAuditLoggerInterface logger = SJsmisLogger4SMIS.getLogger(UUID.randomUUID().toString(), username, identicalID, inet);     
                
                String functionID = "220";
                String moduleID = "30";
                String msgID = getMessageID(); 
                SJcException ex2 = new SJcException(functionID, moduleID, msgID);
                
                logger.login(ex2);
                logger.destroy();
                mLogger.finest("Lib authenticate EXCEPTION completed");

                // Returning false lets authenticate try again. An exception thrown inside this
                // handler falls to the outer catch, which also returns false.
                return false;
            }
        }
 catch (Throwable ex) 
 {
            mLogger.log( Level.SEVERE, "Lib authenticate unexpected EXCEPTION: " + ex.toString(), ex );
            return false;
        }
        finally
        {
            if (mClient != null)
            { }
        }          
        
        return true;
    }
    
    /**
     * This check to see if a user has read authority
     * 
     * @param username
     * @throws WBEMException if the user is not authorized
     */
    public static void authorizeRead(String username) throws WBEMException 
    {
        mLogger.finest("authorizeRead called for: " + username);
                
        // Outside embedded mode every user passes; inside it, the license must be valid and the
        // user must have a stored entry with READ.
        if (ProviderProperties.isEmbedded()) {
            
            if(!mLicenseManager.isValid())
                throw new WBEMException(WBEMException.CIM_ERR_ACCESS_DENIED, LICENSE_NOT_VALID);
                
            SMISUserContextData data = mSecurityMap.get(username);
            
            // A user with no entry, for example one who has not authenticated since startup, is
            // denied just like one without READ.
            if  (null == data || !data.canRead())
            {
                mLogger.finest("Lib authenticate authorizeRead failed");
                throw new WBEMException( WBEMException.CIM_ERR_ACCESS_DENIED, 
                                         username + " is not authorized for 'read' operations");
            }   
        }
        
        mLogger.finest("authorizeRead completed");
    }
    
    /**
     * This check to see if a user has write authority
     * 
     * @param username
     * @throws WBEMException if the user is not authorized
     */
    public static void authorizeWrite(String username) throws WBEMException 
    {
        mLogger.info("authorizeWrite called for user " + username);                

        // Same checks as authorizeRead but tests the WRITE bit, which only GROUP1 grants.
        if (ProviderProperties.isEmbedded()) {
            
            if(!mLicenseManager.isValid())
                throw new WBEMException(WBEMException.CIM_ERR_ACCESS_DENIED, LICENSE_NOT_VALID);
            
            SMISUserContextData data = mSecurityMap.get(username);
            
            if  (null == data || !data.canWrite())
            {
                mLogger.finest("Lib authenticate authorizeWrite failed");
                throw new WBEMException( WBEMException.CIM_ERR_ACCESS_DENIED, 
                                         username + " is not authorized for 'write' operations");
            }   
        }
        
        mLogger.finest("authorizeWrite completed for user " + username);
    }
    
    public static void close()
    {
        if (mClient != null)
            mClient.finish();
    }
    
    
    /**
     * Zero-padded to six digits: counter values 0 and 42 give "000000" and "000042". Because the
     * method is synchronized, the post-increment hands out each value once.
     */
    private synchronized static String getMessageID()
    {
        return String.format("%06d", mMessageID++);
    }    
    
    /**
     * Must be called before authenticate or the authorize methods, which dereference
     * mLicenseManager. In embedded mode checkLicense returns without waiting, so the license may
     * still be invalid when init completes.
     */
    public static void init()
    {
        mLogger.info("SMI-S Security Library initializing");
        mLicenseManager = new LicenseManager();
        mLogger.fine("SMI-S Security Library got LM, checking license.");
        mLicenseManager.checkLicense();
        mLogger.info("SMI-S Security Library initialization completed");        
    }
}
