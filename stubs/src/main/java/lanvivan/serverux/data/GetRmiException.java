// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.serverux.data;

/**
 * An error the array reports while reading; not a {@link SANRmiException}.
 */
public class GetRmiException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int errCode;
    private final int errData;
    private final String errMsgEn;

    public GetRmiException(int errCode, int errData, String msgEn)
    {
        super(msgEn);
        this.errCode = errCode;
        this.errData = errData;
        this.errMsgEn = msgEn;
    }

    public int getErrCode()
    {
        return errCode;
    }

    public int getErrData()
    {
        return errData;
    }

    public String getErrMsgEn()
    {
        return errMsgEn;
    }
}
