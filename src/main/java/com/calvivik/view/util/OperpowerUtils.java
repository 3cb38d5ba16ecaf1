/*
 * Turns an operation-power code, given as a decimal string, into a map from integer service keys
 * to entries. Some entries are a comma-joined label and action key, and others are empty or null.
 */
package com.calvivik.view.util;

import java.util.HashMap;

public class OperpowerUtils {
	
    public static HashMap<Integer, String> getServices(String pOperpower){
        
    	HashMap<Integer, String> resultServices = new HashMap<Integer, String>();
    	    
	    // Integer.parseInt throws NumberFormatException for a null or non-numeric code. Codes
	    // other than 6, 7 and 8 fall to default and return an empty map.
	    switch (Integer.parseInt(pOperpower)) {
		case 6:
			//2,1,6,5,3
			resultServices.put(2, "");
            resultServices.put(1, "");
            resultServices.put(6, "办结,update.signed.cebx");
            resultServices.put(5, "");
            resultServices.put(3, "");			
			break;
		case 7:
			//5,3,2,7,4
			resultServices.put(5, null);
            resultServices.put(3, null);
            resultServices.put(2, "");
            resultServices.put(7, "一键签批,sign.cebx.at.once");
            resultServices.put(4, "办结,update.signed.cebx2");			
			break;
		case 8:
			//5,3
			resultServices.put(5, "");
            resultServices.put(3, "");		
			break;
		default:
			break;
		}
	    
        return resultServices;
    }
}
