package com.zenvolor.util.logging;

import java.util.List;

public class ImportLogger extends AbstractLogger<LogItem> {

    /**
     * to create additional (subclassed) log items (extended one of LogItem)
     */
    @Override
    protected LogItem createItem(LogLevel logLevel, String messageId, List<String> parameters, String targetId) {
        return new LogItem(logLevel, messageId, parameters, targetId);
    }
    
    

}
