/*
 * Holds one log entry: its level, a message id, positional parameters and the id of the element it
 * concerns. getMessageTranslation looks the id up in a Properties translation, fills the {0}, {1},
 * ... placeholders from the parameters and stores the text in message. Until that runs, getMessage
 * returns an empty string. toJson runs the translation itself and returns a LogItemExchange that
 * pairs the id with the text.
 */
package com.zenvolor.util.logging;

import com.zenvolor.util.json.AbstractExchangeObject;

import java.util.List;
import java.util.Properties;

/**
 * This item or an extending class store import log items with different severity {@link LogLevel}
 *
 */
public class LogItem extends AbstractExchangeObject {

    private LogLevel level;

    private String message = "";

    private String messageID = "";

    private List<String> messageParameters;

    private String elementID = "";

    public LogItem() {
    }

    public LogItem(LogLevel level, String messageID, List<String> messageParameters, String elementID) {
        this.level = level;
        this.messageID = messageID;
        this.messageParameters = messageParameters;
        this.elementID = elementID;
    }

    public void getMessageTranslation(Properties translation) {
        // With no entry for the id, the id itself serves as the template, so an untranslated item
        // still yields text.
        String msg = translation.getProperty(messageID, messageID);
        if (messageParameters != null) {
            for (int j = 0; j < messageParameters.size(); j++) {
                final String param = messageParameters.get(j);
                if (param != null) {
                    // Replaces every occurrence of {j}. For example, "File {0} has {1} errors"
                    // with ["a.csv", "3"] becomes "File a.csv has 3 errors". A null parameter
                    // leaves its placeholder in place.
                    msg = msg.replace("{" + j + "}", param);
                }
            }
        }
        this.message = msg;
    }
    
    public LogItemExchange toJson( Properties translation ) {
        this.getMessageTranslation(translation);
    	// type carries the raw message id and details carries the translated, filled-in text.
    	LogItemExchange ex = new LogItemExchange(this.messageID, this.message);
    	return ex;
    }

    /**
     * @return {@link LogLevel#toString()} of this item's level
     */
    public String getLogLevel() {
        return level.toString();
    }

    public String getMessage() {
        return message;
    }
    
    public String getMessageID() {
        return messageID;
    }
    
    public List<String> getMessageParameters() {
		return messageParameters;
	}
    
    /**
     * Holds the (type, details) information for reporting a log item to the world outside.
     * 
     */
    public static class LogItemExchange extends AbstractExchangeObject {
    	private String type;
    	private String details;
    	
    	public LogItemExchange(String messageID, String message) {
    		this.type = messageID;
    		this.details = message;
    	}
    	
    	public String getType() {
			return type;
		}
    	
    	public String getDetails() {
			return details;
		}
    }

}
