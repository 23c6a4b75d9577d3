package com.zenvolor.util.logging;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenvolor.util.collections.unmodifiable.UnmodifiableList;
import com.zenvolor.util.json.AbstractExchangeObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This class stores meaningful information about the import process (warnings, errors, infos). 
 * 
 * All concrete log items have to implement their factory method which has to create a log item, see method createItem. 
 *
 */
public abstract class AbstractLogger<T extends LogItem> extends AbstractExchangeObject {
    
    @JsonTypeInfo(use=JsonTypeInfo.Id.CLASS, property="class", include=JsonTypeInfo.As.PROPERTY)
    @JsonProperty(value = "logitems", required = false)
    private List<T> logItems;

    protected abstract T createItem(LogLevel logLevel, String messageId, List<String> parameters, String targetId);
    //This method is used to create additional (subclassed) items from the correct type (T).
    
    /**
     * @return a read-only view of the log items.
     */
    public UnmodifiableList<T> getAllLogItems() {
        return UnmodifiableList.create(getModifiableLogItems());
    }

    /**
     * This does not check for log item equality.
     * 
     * @param logItem
     *            a new log item to be added
     * @return true
     */
    public boolean addLogItem(T logItem) {
        return getModifiableLogItems().add(logItem);
    }

    /**
     * @return lazily init'ed List.
     */
    private List<T> getModifiableLogItems() {
        if (logItems == null) {
            logItems = new LinkedList<T>();
        }
        return logItems;
    }

    public void clear() {
        getModifiableLogItems().clear();
    }

    public List<T> getWarnings() {
        List<T> warnings = new ArrayList<T>();
        for (T logItem : getAllLogItems()) {
            if (logItem.getLogLevel().equals(LogLevel.WARNING.toString())) {
                warnings.add(logItem);
            }
        }
        return warnings;
    }

    public List<T> getErrors() {
        List<T> errors = new ArrayList<T>();
        for (T logItem : getAllLogItems()) {
            if (logItem.getLogLevel().equals(LogLevel.ERROR.toString())) {
                errors.add(logItem);
            }
        }
        return errors;
    }

    public List<T> getInfos() {
        List<T> infos = new ArrayList<T>();
        for (T logItem : getAllLogItems()) {
            if (logItem.getLogLevel().equals(LogLevel.INFO.toString())) {
                infos.add(logItem);
            }
        }
        return infos;
    }

    public List<LogItem> getLogItemsByMessageId(String messageId) {
        List<LogItem> result = new LinkedList<LogItem>();
        for (LogItem item : getModifiableLogItems()) {
            if (item.getMessageID().equals(messageId)) {
                result.add(item);
            }
        }
        return result;
    }

    public void addAllLogItems(List<T> logItems) {
        getModifiableLogItems().addAll(logItems);
    }

    protected void insertLogItem(T logItem) {
        getModifiableLogItems().add(logItem);
    }

    /**
     * creates a new log entry
     * 
     * @param messageID the id of the message to be looked up (or used as default)
     * @param targetID id of the element this message relates to (eid or user name)
     */
    public void log(LogLevel logLevel, String messageID, List<String> parameters, String targetID) {
        insertLogItem(createItem(logLevel, messageID, parameters, targetID));
    }

    /**
     * overloaded convenience method,
     * 
     * {@link AbstractLogger#log(LogLevel, String, List, String)}
     */
    public void log(LogLevel logLevel, String messageID) {
        this.log(logLevel, messageID, null, "");
    }
    
    /**
     * overloaded convenience method,
     * 
     * {@link AbstractLogger#log(LogLevel, String, List, String)}
     */
    public void log(LogLevel logLevel, String messageID, List<String> parameters) {
        this.log(logLevel, messageID, parameters, "");
    }
    
    /**
     * overloaded convenience method,
     * 
     * {@link AbstractLogger#log(LogLevel, String, List, String)}
     */
    public void log(LogLevel logLevel, String messageID, String elementID) {
        this.log(logLevel, messageID, null, elementID);
    }   

    
    /**
     * Transforms the log entries to a json object. A translation is used for localisation of the messages.
     */
    public JSONObject toJSONObject(Properties translation) throws IOException, JSONException {

        JSONArray warningsArray = new JSONArray();
        JSONArray errorsArray = new JSONArray();
        JSONArray infosArray = new JSONArray();
        
        for (LogItem logItem : getAllLogItems()) {
            logItem.getMessageTranslation(translation);
            final JSONObject msg = new JSONObject();
            if (logItem.getLogLevel().equals(LogLevel.ERROR.toString())) {
                msg.put("type", logItem.getMessageID());
                msg.put("details", logItem.getMessage());
                errorsArray.put(msg);
            } else if (logItem.getLogLevel().equals(LogLevel.WARNING.toString())) {
                msg.put("type", logItem.getMessageID());
                msg.put("details", logItem.getMessage());
                warningsArray.put(msg);
            } else if (logItem.getLogLevel().equals(LogLevel.INFO.toString())) {
                msg.put("type", logItem.getMessageID());
                msg.put("details", logItem.getMessage());
                infosArray.put(msg);
            }
        }

        JSONObject result = new JSONObject();
        result.put("warnings", warningsArray);
        result.put("errors", errorsArray);
        result.put("infos", infosArray);
        
        return result;
    }
    
    /**
     * Creates an exchange object holding the logging events per log level. It uses translations to partially
     * localize the entries.
     */
    public ImportLogExchange toJson(Properties translation) {
    	ImportLogExchange ex = new ImportLogExchange();
    	if (this.logItems != null) {
    		for (LogItem item : this.logItems) {
    			item.getMessageTranslation(translation);
    			ex.addLogItem(item.getLogLevel(), item.toJson(translation));
    		}
    	}
    	return ex;
    }
    
    /**
     * This class contains the messages for the different log levels (info,warning,error). 
     *
     */
    public static class ImportLogExchange {
    	private List<LogItem.LogItemExchange> warnings;
        private List<LogItem.LogItemExchange> errors;
        private List<LogItem.LogItemExchange> infos;
        
        public ImportLogExchange() {
        	this.warnings = new LinkedList<LogItem.LogItemExchange>();
        	this.errors = new LinkedList<LogItem.LogItemExchange>();
        	this.infos = new LinkedList<LogItem.LogItemExchange>();
        }
        
        public void addLogItem(String logLevel, LogItem.LogItemExchange item) {
        	if (LogLevel.ERROR.toString().equals(logLevel)) {
        		errors.add(item);
        	}else if (LogLevel.WARNING.toString().equals(logLevel)) {
        		warnings.add(item);
        	}else if (LogLevel.INFO.toString().equals(logLevel)) {
        		infos.add(item);
        	}
        }
        
        public List<LogItem.LogItemExchange> getErrors() {
			return Collections.unmodifiableList(errors);
		}
        
        public List<LogItem.LogItemExchange> getInfos() {
			return Collections.unmodifiableList(infos);
		}
        
        public List<LogItem.LogItemExchange> getWarnings() {
			return Collections.unmodifiableList(warnings);
		}
        
        @JsonIgnore
        public boolean hasMessages() {
        	return !warnings.isEmpty() || !infos.isEmpty() || !errors.isEmpty();
        }
        
    }
}
