/*
 * Exposes the log items collected by whatever implements it.
 */
package com.zenvolor.util.logging;

import java.util.List;

public interface LoggingContext {
    
    List<LogItem> getAllLogItems();

}
