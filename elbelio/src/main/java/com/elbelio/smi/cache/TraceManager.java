/*
 * Sends a named logger's records to a set of rotating log files instead of its parent handlers.
 * Directory, file count, file size and level come from JServerTraceProperties, with built-in
 * defaults as a fallback. All the work happens in the constructor; if setup throws, the logger is
 * switched back to its parent handlers.
 */
package com.elbelio.smi.cache;

import com.ws.wbem.jserver.JServerTraceFormatter;
import com.ws.wbem.jserver.JServerTraceProperties;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sets up rotating file logging for a named logger.
 *
 */
public class TraceManager {

	/**
	 * Defaults used when the file count or size property is absent or not a valid integer.
	 */
	private static final Integer NUMFILES=10;
	private static final Integer FILESIZE=256000;
	private static final String LOGEXT =".log";
	
	

	
	
	

	TraceManager(String loggerName, String logFileNamePrefix) {

	      try
	      {
	          String pDir = JServerTraceProperties.getLogFileDirectory();
	          String pNumFiles = JServerTraceProperties.getNumberOfLogs();
	          String pFileSize = JServerTraceProperties.getMaxLogFileSize();
	          Level  pLevel = JServerTraceProperties.getLogLevel();
	          int    numFiles = NUMFILES;
	          int    fileSize = FILESIZE;
	          if(null != pNumFiles)
	          {
	              try
	              {
	                  // A value that does not parse is ignored and the default stays.
	                  numFiles = new Integer( pNumFiles ).intValue();
	              }
	              catch(Throwable t) { }
	          }
	          if(null != pFileSize)
	          {
	              try
	              {
	                  fileSize = new Integer( pFileSize ).intValue();
	              }
	              catch(Throwable t) { }
	          }
	          Logger mLog = Logger.getLogger(loggerName);
	          mLog.setUseParentHandlers(false);
	           
	          String dir = "";
	          
	          if(null != pDir)
	          {
	              if( pDir.endsWith( File.separator ) )
	              {
	                  dir = pDir;
	              }
	              else
	              {
	                  dir = pDir + File.separator;
	              }
	          }
	          
	          // FileHandler replaces %g with the generation number. With directory /var/trace,
	          // prefix cache and 10 files, the logs are /var/trace/cache0.log through
	          // /var/trace/cache9.log, each rotated at fileSize bytes. Without a directory
	          // property the path is relative to the working directory.
	          String fileName =  dir + logFileNamePrefix + "%g" + LOGEXT;
	           	          
	          FileHandler mLogFileHandle = 
	        		  new FileHandler( fileName,
	                  fileSize, numFiles );
	          
	          if (null != pLevel)
	          {
	              mLog.setLevel( pLevel );
	          }
	          else
	          {
	              mLog.setLevel(Level.INFO);
	          }

	          mLogFileHandle.setFormatter( new JServerTraceFormatter() );
	          mLog.addHandler( mLogFileHandle );
	      }
	      catch(Exception e)
	      { 
	          // Parent handlers were turned off above, so turning them back on keeps the logger's
	          // output from being lost when the file handler could not be set up.
	          Logger.getLogger(loggerName).setUseParentHandlers(true);
	          return;
	      }
	      
	}
	
}
