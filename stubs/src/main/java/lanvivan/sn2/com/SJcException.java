// Plain stand-in of the array's audit library type for this project: only the members the project calls.
package lanvivan.sn2.com;

/**
 * An error identified by function, module and message ID; its message is "function-module-message".
 */
public class SJcException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SJcException(String functionID, String moduleID, String msgID)
    {
        super(functionID + "-" + moduleID + "-" + msgID);
    }
}
