// Plain stand-in of the array's audit library type for this project: only the members the project calls.
package lanvivan.sn2.com.utility.Logger;

import java.util.HashMap;

import lanvivan.sn2.com.SJcMessage;

/**
 * One audit record; {@link #toString()} gives it as one readable line.
 */
public class SJcAuditLogElemCon
{
    private String functionName;
    private String operationName;
    private String operationParameter;
    private String operationResult;
    private SJcMessage operationErrorCode;
    private HashMap<String, String> additionalInfo;

    public SJcAuditLogElemCon()
    {
    }

    public void setFunctionName(String functionName)
    {
        this.functionName = functionName;
    }

    public void setOperationName(String operationName)
    {
        this.operationName = operationName;
    }

    public void setOperationParameter(String operationParameter)
    {
        this.operationParameter = operationParameter;
    }

    public void setOperationResult(String operationResult)
    {
        this.operationResult = operationResult;
    }

    public void setOperationErrorCode(SJcMessage operationErrorCode)
    {
        this.operationErrorCode = operationErrorCode;
    }

    public void setAdditionalInfo(HashMap<String, String> additionalInfo)
    {
        this.additionalInfo = additionalInfo;
    }

    @Override
    public String toString()
    {
        return "function=" + functionName + " operation=" + operationName + " parameter=" + operationParameter
            + " result=" + operationResult + " code=" + operationErrorCode + " info=" + additionalInfo;
    }
}
