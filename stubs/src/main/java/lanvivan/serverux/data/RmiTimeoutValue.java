// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.serverux.data;

import java.io.Serializable;

public class RmiTimeoutValue implements Serializable
{
    private static final long serialVersionUID = 1L;
}
