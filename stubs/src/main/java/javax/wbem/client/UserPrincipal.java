/*
 * This project's replacement of the JSR 48 API (javax.wbem.client): only the members the project calls.
 */
package javax.wbem.client;

import java.io.Serializable;
import java.security.Principal;

/**
 * The user a client signed in as, kept in the client's Subject.
 */
public class UserPrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final String mUserName;

    /**
     * @param pUserName the user name
     */
    public UserPrincipal(String pUserName) {
        mUserName = pUserName;
    }

    /**
     * @return the user name
     */
    @Override
    public String getName() {
        return mUserName;
    }

    @Override
    public boolean equals(Object pObj) {
        return pObj instanceof UserPrincipal
            && (mUserName == null ? ((UserPrincipal) pObj).mUserName == null
                : mUserName.equals(((UserPrincipal) pObj).mUserName));
    }

    @Override
    public int hashCode() {
        return mUserName == null ? 0 : mUserName.hashCode();
    }

    @Override
    public String toString() {
        return "UserPrincipal: " + mUserName;
    }
}
