package com.weldarex.ant.SDFC;

/*
 * Bean object for storing the typical returned metadata values from SDFC when 
 * call metadata list. This will be created when converting the raw return of
 * list into a structure for the ant task to deal with in a defined machine readable
 * format.
 */
public class SDFCMetadataListComponent {
	//If component this can be the folder/filename of the metadata file
	public String FileName = null;
	public String FullName = null;
	public String Id = null;
	public String Manageable_State = null;
	public String Namespace_Prefix = null;
	public String Created_By_Name = null;
	public String Created_By_Id = null;
	public String Last_Modified_By_Name = null;
	public String Last_Modified_By_Id = null;
	
}
