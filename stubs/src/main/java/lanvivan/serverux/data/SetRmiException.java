// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.serverux.data;

/**
 * An error the array reports while writing.
 */
public class SetRmiException extends SANRmiException
{
    private static final long serialVersionUID = 1L;

    public SetRmiException(int errCode, int errData, String msgEn)
    {
        super(errCode, errData, msgEn);
    }
}
