/*
 * Produces string checksums: text uses its Java hash code, byte arrays use a CRC32 held in an
 * instance field and reset before each use, and null input yields an empty string.
 */
package com.zenvolor.util;

import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class ChecksumUtil {
	
	/*
	 *  
	 *  uses CRC32 
	 *  
	 */
	
	
	private final Checksum algorithm;
	
	public ChecksumUtil(){
		// use CRC32 checksum wrapper
		this.algorithm = new CRC32();
	}
	
	public String create(String origin){
		if (origin == null){
			return "";
		}
		return Integer.toString(origin.hashCode());
	}

	public String create(byte[] bytes){
		if (bytes == null){
			return "";
		}
		algorithm.reset();
		algorithm.update(bytes, 0, bytes.length);
        return Long.toString(algorithm.getValue()); 
	}
	
}
