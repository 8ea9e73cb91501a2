package com.weldarex.ant.SDFC;

import java.io.File;

import org.apache.tools.ant.BuildException;

public class BuildPackageXMLFromMeta {

	private String SFDCMetaWorkingPath;
	private String SFDCMetaInFilePath;
	private String PackageXMLOutFilePath;
    private String username;
    private String password;
    private String serverurl; 
    private String env ;
    
    
    public void setUsername(final String username1) {
        username = username1;
    }
    
    public void setPassword(final String password1) {
        password = password1;
    }
    
    public void setEnv(final String env1) {
        env = env1;
    }
    
    public void setServerurl(final String serverurl1) {
        serverurl = serverurl1;
    }
    
    
	
	public void setSFDCMetaWorkingPath(final String SFDCMetaWorkingPathIn) {
        SFDCMetaWorkingPath = SFDCMetaWorkingPathIn;
	}

	public void setSFDCMetaInFilePath(final String SFDCMetaInIn) {
		 SFDCMetaInFilePath = SFDCMetaInIn;
	}

	public void setPackageXMLOutFilePath(final String SFDCMetaOutIn) {
        PackageXMLOutFilePath = SFDCMetaOutIn;
	}
	
    public void execute() throws BuildException {
    
    // Check if SFDCMetaWorkingPath is present and it is not blank
    	if (SFDCMetaWorkingPath == null || SFDCMetaWorkingPath.trim().length() == 0){
    		throw new BuildException("The [SFDCMetaWorkingPath ] path passed in doesn't seem to be a valid directory");
    	}
    	// Check if SFDCMetaWorkingPath is now actually a valid directory
    	File fileCheck_SFDCMetaWorkingPath= new File(SFDCMetaWorkingPath); 
    	if (!fileCheck_SFDCMetaWorkingPath.isDirectory()){
    		throw new BuildException("The [SFDCMetaWorkingPath ] path passed in doesn't seem to be a valid directory");
    	}
    // Check if SFDCMetaInFilePath is present and it is not blank
    	if (SFDCMetaInFilePath == null || SFDCMetaInFilePath.trim().length() == 0){
    		throw new BuildException("The [SFDCMetaInFilePath ] path passed in doesn't seem to be a valid directory");
    	}
    	// Check if SFDCMetaInFilePath is now actually a valid file
    	File fileCheck_SFDCMetaInFilePath= new File(SFDCMetaInFilePath); 
    	if (!fileCheck_SFDCMetaInFilePath.isFile()){
    		throw new BuildException("The [SFDCMetaInFilePath ] path passed in doesn't seem to be a valid file");
    	}
    	// Check if PackageXMLOutFilePath is present and it is not blank
    	if (PackageXMLOutFilePath == null || PackageXMLOutFilePath.trim().length() == 0){
    		throw new BuildException("The [PackageXMLOutFilePath] path is required");
    	}
    
        try {
        	String metadataType = "CustomObject";
        	
            // Execute listmetadata
            SDFCHelper.CallListMetadataTarget(metadataType,SFDCMetaWorkingPath,"testlist.log",env,username,password,serverurl);
		} catch (Exception e) {
    		throw new BuildException("SFDCMeta file could not be created from describeMetafile: " + e.getMessage());
		}
        
    }


}
