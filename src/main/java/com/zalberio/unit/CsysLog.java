package com.zalberio.unit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the shared logger for Coordinate System work.
 * Note: uses Jakarta Commons logging.
 */
public final class CsysLog
{
   /**
    * Every caller of getLog shares this one logger, so its level and output are configured under
    * "com.zalberio.csys".
    */
   private static final String loggerName = "com.zalberio.csys";
   private static final Log log = LogFactory.getLog(loggerName);

   public static final Log getLog()
   {
      return log;
   }

}
