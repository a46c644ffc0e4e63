/*
 * Names the three ad unit kinds, each paired with a string name, and maps such a name back to its
 * constant.
 */
package com.draviria.ads;

import java.util.HashMap;
import java.util.Map;

public enum AdUnitType {

	INTERSTITIAL("interstitial_ad"),
	BANNER("banner_ad"),
	SQUARE("square_ad");
	
	private String name;
	private static Map<String, AdUnitType> mapping;

    private AdUnitType(String name) {
        this.name = name;
    }

   public String getName() {
       return name;
   }
   
   /**
    * The lookup is built on first call; for example "banner_ad" gives BANNER, while any unmatched
    * name such as "banner" gives null.
    */
   public static AdUnitType getAdUnitTypeByName(String name) {
	   if(mapping == null) {
		   initMapping();
	   }
	   return mapping.get(name);
   }

private static void initMapping() {
	mapping = new HashMap<String, AdUnitType>();
	for(AdUnitType aut : AdUnitType.values()) {
		mapping.put(aut.name, aut);
	}
}

	
	
	
}
