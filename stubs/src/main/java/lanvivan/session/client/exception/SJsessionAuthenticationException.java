// Plain stand-in of the array's sign-in library type for this project: only the members the project calls.
package lanvivan.session.client.exception;

import java.util.HashMap;

import lanvivan.sn2.com.SJcMessage;

/**
 * A refused sign-in.
 */
public class SJsessionAuthenticationException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final SJcMessage msg;
    private final HashMap<String, Object> authResult;

    /**
     * @param authResult the result of the sign-in; "IDENTICAL_USERID" (Integer) is set for a known user
     */
    public SJsessionAuthenticationException(SJcMessage msg, HashMap<String, Object> authResult)
    {
        super(msg.getMsgID());
        this.msg = msg;
        this.authResult = authResult;
    }

    public SJcMessage getMsg()
    {
        return msg;
    }

    public HashMap<?, ?> getAuthResult()
    {
        return authResult;
    }
}
