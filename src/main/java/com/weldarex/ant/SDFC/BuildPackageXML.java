/*
 * Generates a package XML for the whole metadata set. It runs a describe call into a working
 * directory, parses the log left there, and emits a Package root holding a version element
 * followed by one types element per described component. Types that are not folder-based get a
 * single wildcard member. Folder-based types are expanded through getInfolderObjects, which lists
 * the top-level folders and then each folder's contents through further helper calls and logs. All
 * intermediate data passes through log files in SFDCMetaWorkingPath, so the setters must run
 * before execute.
 */
package com.weldarex.ant.SDFC;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BuildPackageXML {

	/**
	 * Directory where the helper calls leave their log files and from which those logs are read
	 * back; it must already exist when execute runs.
	 */
	private String SFDCMetaWorkingPath;
	/**
	 * Destination of the generated XML; execute checks only that it is non-blank, not that it
	 * exists or is writable.
	 */
	private String PackageXMLOutFilePath;
    private String username;
    private String password;
    private String serverurl; 
    private String env ;
    /**
     * Text placed as is into the version element that comes first under Package.
     */
    private String version;
    
    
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
    
    public void setVersion(final String version1) {
        version = version1;
    }
    
	
	public void setSFDCMetaWorkingPath(final String SFDCMetaWorkingPathIn) {
        SFDCMetaWorkingPath = SFDCMetaWorkingPathIn;
	}

	public void setPackageXMLOutFilePath(final String PackageXMLOutFilePathIn) {
        PackageXMLOutFilePath = PackageXMLOutFilePathIn;
	}
	
    /**
     * Validates both paths before any helper call, so a bad configuration fails without touching
     * the working directory. It then describes, parses and writes. Every failure, including those
     * raised by helper calls, surfaces as a BuildException that carries only the underlying
     * message.
     */
    public void execute() throws BuildException {
    
    // Check if SFDCMetaWorkingPath is present and it is not blank
    	if (SFDCMetaWorkingPath == null || SFDCMetaWorkingPath.trim().length() == 0){
    		throw new BuildException("The [SFDCMetaWorkingPath ] path passed in doesn't seem to be a valid directory");
    	}
    	// Check if SFDCMetaWorkingPath is now actually a valid directory
    	File fileCheck_SFDCMetaWorkingPath= new File(SFDCMetaWorkingPath); 
    	// isDirectory is false both for a missing path and for a regular file, so either case is
    	// rejected here.
    	if (!fileCheck_SFDCMetaWorkingPath.isDirectory()){
    		throw new BuildException("The [SFDCMetaWorkingPath ] path passed in doesn't seem to be a valid directory");
    	}
    	// Check if PackageXMLOutFilePath is present and it is not blank
    	if (PackageXMLOutFilePath == null || PackageXMLOutFilePath.trim().length() == 0){
    		throw new BuildException("The [PackageXMLOutFilePath] path is required");
    	}

        final String workingDescribeLog= "workingdescribe.log";
        // The describe call is given only the file name and the working directory, and the log is
        // read back from their join, so both must name the same place.
        final String workingDescribeLogPath = SFDCMetaWorkingPath + "/" + workingDescribeLog;  
        try {
            // Execute describemetadata
            SDFCHelper.CallDescribeMetadataTarget(SFDCMetaWorkingPath,workingDescribeLog,env,username,password,serverurl);
		} catch (Exception e) {
    		throw new BuildException("SFDCMeta file could not be created from describeMetafile: " + e.getMessage());
		}
        ArrayList<String> fileContents = SDFCHelper.getFileContent(workingDescribeLogPath) ;
        // An empty log and a log that yields no components both abort, so a package file holding
        // only a version element is never written.
        if (fileContents.size() == 0){
    		throw new BuildException("SFDCMeta file could not be created from describeMetafile");
        }
        ArrayList<SDFCMetadataDescribeComponent> components = SDFCHelper.convertToDescribeComponentList(fileContents);
        if (components.size() == 0){
    		throw new BuildException("SFDCMeta file could not be created from describeMetafile");
        }

    	// Write the contents into an XML file
    	try{
    		DocumentBuilderFactory dFact = DocumentBuilderFactory.newInstance();
    		DocumentBuilder build = dFact.newDocumentBuilder();
    		Document doc = build.newDocument();
    		// Output shape is Package, then version, then one types element per component, each
    		// with a name followed by its members.
    		Element rootXML = doc.createElement("Package");
    		doc.appendChild(rootXML);  

    		
    		//Set Version
    	    Element versionXML = doc.createElement("version");
    	    versionXML.appendChild(doc.createTextNode(version));
    	    rootXML.appendChild(versionXML);  

    	    // Components are written in the order the describe log lists them.
    	    for(SDFCMetadataDescribeComponent comp : components) {
		    	Element typesXML = doc.createElement("types");
				// Set Name
	    	    Element nameXML = doc.createElement("name");
	    	    nameXML.appendChild(doc.createTextNode(comp.XMLName));
	            typesXML.appendChild(nameXML);
	            // Folder-based types get explicit members: the folder names and the contents of
	            // each folder. Null or empty names returned by the listing are skipped.
	            if (comp.InFolder){
	            	ArrayList<String> infolderComponents = getInfolderObjects(comp.XMLName,SFDCMetaWorkingPath,env,username,password,serverurl);
		            for(String compStr : infolderComponents) {
		            	if ((compStr!= null) && (!compStr.isEmpty())){
			    	    Element membersXML = doc.createElement("members");
			    	    membersXML.appendChild(doc.createTextNode(compStr));
			            typesXML.appendChild(membersXML);  
		            	}
		            }	            	
	            }
	            else{
	    	    // Any other type gets the single member *, so it reads as types, name, then
	    	    // members with the text *.
	    	    Element membersXML = doc.createElement("members");
	    	    membersXML.appendChild(doc.createTextNode("*"));
	            typesXML.appendChild(membersXML);  
	            }
	            rootXML.appendChild(typesXML);
    	    }  
    	    // The file is written only after every type has been built, so a failed folder listing
    	    // for any type leaves no output from this run.
    	    SDFCHelper.writeXMLFile(doc, PackageXMLOutFilePath);
    	}
    	
    	catch(Exception e){
    		throw new BuildException("SFDCMeta file could not be created from describeMetafile: " + e.getMessage());
    	}
    }
    
 	/**
 	 * Returns a flat list of full names: each folder from the top-level listing, followed directly
 	 * by everything listed inside that folder. It reads only its parameters and no instance
 	 * fields, so it can be called on an instance whose setters never ran. Any failure is rethrown
 	 * as a plain Exception whose message is prefixed with the method tag.
 	 */
 	public ArrayList<String> getInfolderObjects(final String metadataType, final String workingPath, final String env, 
 			final String username, final String password, final String serverurl )throws Exception {

 		try {
	        // list of infolder objects for this metadata
	    	ArrayList<String> componentlist = new ArrayList<String>();
	 		// The folder type is the metadata type plus Folder, e.g. Report gives ReportFolder;
	 		// EmailTemplate is the one name mapped to EmailFolder instead.
	 		String topLevelMetadataFolder = metadataType + "Folder";
	    	if (metadataType.equalsIgnoreCase("EmailTemplate")) topLevelMetadataFolder="EmailFolder";
	    	
 	        // get contents of the top level metadata folder
	        final String workingListLog_level1 = "working_" + metadataType + ".log"; 
	        // The top-level listing is logged as working_ plus the type, e.g. working_Report.log,
	        // inside workingPath.
	        final String workingListLog_level1_path = workingPath + "/" + workingListLog_level1;  
	        SDFCHelper.CallListMetadataTarget(topLevelMetadataFolder,workingPath,workingListLog_level1,env,username,password,serverurl);
	        ArrayList<String> fileContents_level1 = SDFCHelper.getFileContent(workingListLog_level1_path) ;
	        ArrayList<SDFCMetadataListComponent> components_level1 = SDFCHelper.convertToListComponentList(fileContents_level1);            
	        
	        // send the contents of the top level metadata to next level for getting sub contents
	        int wf_num = 0;
	        // wf_num is incremented before use, so per-folder logs are numbered from 1, e.g.
	        // working_Report1.log then working_Report2.log. Each folder's listing therefore gets
	        // its own file and is not confused with the top-level log.
	        for(SDFCMetadataListComponent comp_level1 : components_level1)   {        		
	        	// append the first level in
	        	componentlist.add(comp_level1.FullName);
	        	// get the second level for the first level reported in
		        final String workingListLog_level2 = "working_" + metadataType + ++wf_num +".log"; 
		        final String workingListLog_level2_path = workingPath + "/" + workingListLog_level2;  
		        // Lists the members of metadataType inside this one folder, identified by the
		        // folder's full name.
		        SDFCHelper.CallFolderListMetadataTarget(metadataType,comp_level1.FullName,workingPath,workingListLog_level2,env,username,password,serverurl);
		        ArrayList<String> fileContents_level2 = SDFCHelper.getFileContent(workingListLog_level2_path) ;
		        ArrayList<SDFCMetadataListComponent> components_level2 = SDFCHelper.convertToListComponentList(fileContents_level2);
		        for(SDFCMetadataListComponent comp_level2 : components_level2)   {        		
		        	// Add this to the main ArrayList
		        	componentlist.add(comp_level2.FullName);
		        }
	        }
	        return componentlist;
	      } 
	      catch (Exception e) {
	        throw new Exception(" [METHOD:getInfolderObjects] " +  e.getMessage());
	      }
 	}
}
