/*
 * Holds the result of one login: user name, ID, session ID, groups and a rights bit mask built
 * from SMISRights, which canRead and canWrite test.
 */
package com.elbelio.jserver.soma;

public class SMISUserContextData 
{
    private final String mUsername;
    private final Integer mID;
    private final String mSessionID;
    private final String[] mGroupIDs;
    private final int mRights;
    
    public SMISUserContextData(String username, Integer id, String session, String[] groups, int rights)
    {
        mUsername = username;
        mID = id;
        mSessionID = session;
        mGroupIDs = groups;
        mRights = rights;
    }  
    
    public boolean canRead()
    {
        // Masks a single bit, so rights 3 passes both checks and rights 1 passes only canRead.
        return (mRights & SMISRights.READ) == SMISRights.READ;
    }
    
    public boolean canWrite()
    {
        return (mRights & SMISRights.WRITE) == SMISRights.WRITE;
    }
    
    public String[] getGroupIDs()
    {
        return mGroupIDs;
    }
    
    public Integer getID()
    {
        return mID;
    }
    
    public String getSessionID()
    {
        return mSessionID;
    }
    
    public String getUsername()
    {
        return mUsername;
    }
}
