/*
 * Contract for objects that render themselves as a Jackson ObjectNode, a JSON string and bytes.
 */
package com.zenvolor.util.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;

public interface ExchangableJsonObject {

	public ObjectNode toJson();

	public String toString() throws RuntimeException;

	public byte[] toBytes() throws JsonProcessingException;

}
