/*
 * Ant task that runs a describe call into a working directory, parses the log it leaves there, and
 * writes the resulting component list to a metadata file through SDFCHelper. Ant sets the
 * attributes through the setters before calling execute. Two further methods return the parsed
 * list to Java callers instead of writing a file. GetDescribeComponent performs the describe call
 * itself, while GetDescribeComponentFromDescribeFile reuses a workingdescribe.log left in the
 * working directory by an earlier run. All three share that fixed log name, so each can read the
 * others' output.
 */
package com.weldarex.ant.SDFC;

import java.io.File;
import java.util.ArrayList;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class BuildSDFCMetadata extends Task {

	/**
	 * Directory that receives the describe log; it must already exist.
	 */
	private String SFDCMetaWorkingPath;
	/**
	 * Target of the metadata file; it is checked only for being non-blank.
	 */
	private String SFDCMetaOutFilePath;
    private String username;
    private String password;
    private String env;
    private String serverurl;

	public void setSFDCMetaWorkingPath(final String SFDCMetaWorkingPathIn) {
        SFDCMetaWorkingPath = SFDCMetaWorkingPathIn;
	}

	public void setSFDCMetaOutFilePath(final String SFDCMetaOutIn) {
        SFDCMetaOutFilePath = SFDCMetaOutIn;
	}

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

    
    /**
     * Steps run in the order validate, describe, read log, parse, write. An empty log or zero
     * parsed components aborts before the write, so in those cases no metadata file is produced.
     */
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
    // Check if SFDCMetaOutFilePath is present and it is not blank
    	if (SFDCMetaOutFilePath == null || SFDCMetaOutFilePath.trim().length() == 0){
    		throw new BuildException("The [SFDCMetaOutFilePath] path is required");
    	}
        // This fixed name is shared with the other methods here and with BuildPackageXML. The
        // describe call writes it into SFDCMetaWorkingPath, and it is read back from the joined
        // path below.
        final String workingDescribeLog= "workingdescribe.log";

        try {
            // Execute describemetadata
            SDFCHelper.CallDescribeMetadataTarget(SFDCMetaWorkingPath,workingDescribeLog,env,username,password,serverurl);
		} catch (Exception e) {
    		throw new BuildException("SFDCMeta file could not be created from describeMetafile: " + e.getMessage());
		}
        
        
        ArrayList<String> fileContents = SDFCHelper.getFileContent(SFDCMetaWorkingPath+"/"+workingDescribeLog) ;
        if (fileContents.size() == 0){
    		throw new BuildException("SFDCMeta file could not be created from describeMetafile");
        }
        ArrayList<SDFCMetadataDescribeComponent> components = SDFCHelper.convertToDescribeComponentList(fileContents);
        if (components.size() == 0){
    		throw new BuildException("SFDCMeta file could not be created from describeMetafile");
        }
        
    	// Write the contents into the file
    	try{
    		// Only reached with at least one parsed component; a write failure is reported as a
    		// BuildException carrying only its message.
    		SDFCHelper.buildMetdaFileFromComponentList(components,SFDCMetaOutFilePath);
    	}
    	catch(Exception e){
    		throw new BuildException("SFDCMeta file could not be created from describeMetafile: " + e.getMessage());
    	}
    }
    
	  /**
	   * Performs the same validation, describe call and parsing as execute, but returns the
	   * component list instead of writing a file. Because the same checks apply,
	   * SFDCMetaOutFilePath must still be set. Validation failures throw BuildException; later
	   * failures throw a plain Exception with the same messages execute uses.
	   */
	  public ArrayList<SDFCMetadataDescribeComponent> GetDescribeComponent() throws Exception {
		  ArrayList<SDFCMetadataDescribeComponent> components;
	      	// Check if SFDCMetaWorkingPath is present and it is not blank
	      	if (SFDCMetaWorkingPath == null || SFDCMetaWorkingPath.trim().length() == 0){
	      		throw new BuildException("The [SFDCMetaWorkingPath ] path passed in doesn't seem to be a valid directory");
	      	}
	      	// Check if SFDCMetaWorkingPath is now actually a valid directory
	      	File fileCheck_SFDCMetaWorkingPath= new File(SFDCMetaWorkingPath); 
	      	if (!fileCheck_SFDCMetaWorkingPath.isDirectory()){
	      		throw new BuildException("The [SFDCMetaWorkingPath ] path passed in doesn't seem to be a valid directory");
	      	}
	      // Check if SFDCMetaOutFilePath is present and it is not blank
	      	if (SFDCMetaOutFilePath == null || SFDCMetaOutFilePath.trim().length() == 0){
	      		throw new BuildException("The [SFDCMetaOutFilePath] path is required");
	      	}
	      	 String workingDescribeLog= "workingdescribe.log";

	        	try {
				// Execute describemetadata
	    		SDFCHelper.CallDescribeMetadataTarget(SFDCMetaWorkingPath,workingDescribeLog,env,username,password,serverurl);
	        	} catch (Exception e) {
	        		// Wraps the helper's failure so callers see only the message text, not the
	        		// original exception type.
	        		throw new Exception("SFDCMeta file could not be created from describeMetafile: " + e.getMessage());
	     		}
	        	ArrayList<String> fileContents = SDFCHelper.getFileContent(SFDCMetaWorkingPath+"/"+workingDescribeLog) ;
	            if (fileContents.size() == 0){
	        		throw new Exception("SFDCMeta file could not be created from describeMetafile");
	            }
	            components = SDFCHelper.convertToDescribeComponentList(fileContents);
	            if (components.size() == 0){
	        		throw new Exception("SFDCMeta file could not be created from describeMetafile");
	            }
	            return components;
	  }
	  
	  /**
	   * Makes no describe call. It parses a workingdescribe.log already left in
	   * SFDCMetaWorkingPath by execute or GetDescribeComponent, so one describe can be parsed many
	   * times. SFDCMetaOutFilePath is not required here.
	   */
	  public ArrayList<SDFCMetadataDescribeComponent> GetDescribeComponentFromDescribeFile() throws Exception {
		  ArrayList<SDFCMetadataDescribeComponent> components;
	      	// Check if SFDCMetaWorkingPath is present and it is not blank
	      	if (SFDCMetaWorkingPath == null || SFDCMetaWorkingPath.trim().length() == 0){
	      		throw new BuildException("The [SFDCMetaWorkingPath ] path passed in doesn't seem to be a valid directory");
	      	}
	      	// Check if SFDCMetaWorkingPath is now actually a valid directory
	      	File fileCheck_SFDCMetaWorkingPath= new File(SFDCMetaWorkingPath); 
	      	if (!fileCheck_SFDCMetaWorkingPath.isDirectory()){
	      		throw new BuildException("The [SFDCMetaWorkingPath ] path passed in doesn't seem to be a valid directory");
	      	}
	      	// Check that there is a describe file present and it is not blank
	      	String workingDescribeLogFile = SFDCMetaWorkingPath+"/"+"workingdescribe.log";
	      	File fileCheck_workingDescribeLogFile= new File(workingDescribeLogFile); 
	      	// isFile rejects both a missing log and a directory of that name.
	      	if (!fileCheck_workingDescribeLogFile.isFile()){
	      		throw new BuildException("The [SFDCMetaWorkingFile ] path does not contain valid workingDescribeLog file");
	      	}
	      	 ArrayList<String> fileContents = SDFCHelper.getFileContent(workingDescribeLogFile) ;
		            // A log that exists but is empty still fails, as does one that yields no
		            // components.
		            if (fileContents.size() == 0){
		        		throw new Exception("SFDCMeta file could not be created from describeMetafile");
		            }
		            components = SDFCHelper.convertToDescribeComponentList(fileContents);
		            if (components.size() == 0){
		        		throw new Exception("SFDCMeta file could not be created from describeMetafile");
		            }
		            return components;
	  }


}
