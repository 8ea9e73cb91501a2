/*
 * Holds one metadata type parsed from describe output; booleans default to false, strings and
 * ChildObjects to null.
 */
package com.weldarex.ant.SDFC;

import java.util.ArrayList;

public class SDFCMetadataDescribeComponent {
	
			public String XMLName = null;
			public String DirName = null;
			public String Suffix = null;
			public Boolean HasMetaFile = false;
			public Boolean InFolder = false;
			
			public ArrayList<String> ChildObjects = null;
}
