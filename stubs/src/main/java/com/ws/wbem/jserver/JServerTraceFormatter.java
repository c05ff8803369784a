// Plain stand-in of the host WBEM server's type: only the members the project calls.
package com.ws.wbem.jserver;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats a trace record as one line: time, level, logger and message, then any stack trace.
 */
public class JServerTraceFormatter extends Formatter
{
    @Override
    public String format(LogRecord record)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())));
        sb.append(' ').append(record.getLevel()).append(' ').append(record.getLoggerName());
        sb.append(": ").append(formatMessage(record)).append(System.lineSeparator());
        if (null != record.getThrown())
        {
            StringWriter sw = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(sw));
            sb.append(sw);
        }
        return sb.toString();
    }
}
