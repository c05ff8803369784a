/*
 * This project's replacement of the JSR 48 API (javax.wbem.client): only the members the project calls.
 */
package javax.wbem.client;

/**
 * The password a client signed in with, kept in the private credentials of the client's Subject.
 */
public class PasswordCredential {

    private final char[] mPassword;

    /**
     * @param pPassword the password
     */
    public PasswordCredential(char[] pPassword) {
        mPassword = pPassword == null ? null : pPassword.clone();
    }

    /**
     * @return a copy of the password
     */
    public char[] getUserPassword() {
        return mPassword == null ? null : mPassword.clone();
    }
}
