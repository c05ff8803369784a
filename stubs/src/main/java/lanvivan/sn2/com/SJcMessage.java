// Plain stand-in of the array's audit library type for this project: only the members the project calls.
package lanvivan.sn2.com;

/**
 * A message identified by function, module and message ID.
 */
public class SJcMessage
{
    private final String functionID;
    private final String moduleID;
    private final String msgID;

    public SJcMessage(String functionID, String moduleID, String msgID)
    {
        this.functionID = functionID;
        this.moduleID = moduleID;
        this.msgID = msgID;
    }

    public String getFunctionID()
    {
        return functionID;
    }

    public String getModuleID()
    {
        return moduleID;
    }

    public String getMsgID()
    {
        return msgID;
    }

    @Override
    public String toString()
    {
        return functionID + "-" + moduleID + "-" + msgID;
    }
}
