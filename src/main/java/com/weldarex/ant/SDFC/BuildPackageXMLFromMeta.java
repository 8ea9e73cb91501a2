/*
 * Builds a package XML from an existing metadata file rather than from a fresh describe call. It
 * reads each Component element's XMLName and InFolder values from SFDCMetaInFilePath and lists the
 * actual members of each type. Folder-based types are expanded through
 * BuildPackageXML.getInfolderObjects, and other types through a list call whose log is read back
 * from the working directory. Each type with at least one member becomes a types element under a
 * Package root, and the document is written to PackageXMLOutFilePath without a version element.
 */
package com.weldarex.ant.SDFC;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BuildPackageXMLFromMeta {

	private String SFDCMetaWorkingPath;
	/**
	 * Metadata file to read; execute requires it to be an existing regular file.
	 */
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

	public void setPackageXMLOutFilePath(final String PackageXMLOutFilePathIn) {
        PackageXMLOutFilePath = PackageXMLOutFilePathIn;
	}
	
    /**
     * All path checks run before any parsing or helper call. Any error inside the try aborts the
     * whole run and no output file is written, including a parse failure or a failed listing for a
     * single type.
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
    		DocumentBuilderFactory dFact = DocumentBuilderFactory.newInstance();
    		// The same builder parses the input and creates the output document. Only Component
    		// elements are read, at any depth in the input.
    		DocumentBuilder build = dFact.newDocumentBuilder();
    		// Read the metadata types from the SDFCMetadata file
    		NodeList componentNodes = build.parse(fileCheck_SFDCMetaInFilePath).getElementsByTagName("Component");
    		Document doc = build.newDocument();
    		Element rootXML = doc.createElement("Package");
    		doc.appendChild(rootXML);
    		// Used only for getInfolderObjects, which relies on its arguments alone, so none of
    		// this instance's setters are needed.
    		BuildPackageXML bp = new BuildPackageXML();

    	    for (int i = 0; i < componentNodes.getLength(); i++) {
    	    	Element componentXML = (Element) componentNodes.item(i);
    	    	// Each Component needs XMLName and InFolder children. item(0) of a missing child
    	    	// is null, and the resulting exception is reported through the catch below.
    	    	String metadataType = componentXML.getElementsByTagName("XMLName").item(0).getTextContent();
    	    	ArrayList<String> members;
    	    	// Boolean.valueOf is true only for the text true, in any case; any other text,
    	    	// including blank, takes the list path.
    	    	if (Boolean.valueOf(componentXML.getElementsByTagName("InFolder").item(0).getTextContent())) {
    	    		members = bp.getInfolderObjects(metadataType,SFDCMetaWorkingPath,env,username,password,serverurl);
    	    	}
    	    	else {
    	    		members = new ArrayList<String>();
    	    		// Each type gets its own log, workinglist_X.log for type X, so a later type
    	    		// never reads an earlier type's listing.
    	    		final String workingListLog = "workinglist_" + metadataType + ".log";
    	            // Execute listmetadata
    	            SDFCHelper.CallListMetadataTarget(metadataType,SFDCMetaWorkingPath,workingListLog,env,username,password,serverurl);
    	            ArrayList<String> fileContents = SDFCHelper.getFileContent(SFDCMetaWorkingPath + "/" + workingListLog);
    	            for (SDFCMetadataListComponent comp : SDFCHelper.convertToListComponentList(fileContents)) {
    	            	members.add(comp.FullName);
    	            }
    	    	}
    	    	// A type whose listing is empty is left out entirely, rather than written as a
    	    	// types element with a name and no members.
    	    	if (members.isEmpty()) continue;

		    	Element typesXML = doc.createElement("types");
	    	    Element nameXML = doc.createElement("name");
	    	    nameXML.appendChild(doc.createTextNode(metadataType));
	            typesXML.appendChild(nameXML);
	            // Members are always written by name, never as a wildcard, in listing order.
	            for (String member : members) {
	    	    	Element membersXML = doc.createElement("members");
	    	    	membersXML.appendChild(doc.createTextNode(member));
	            	typesXML.appendChild(membersXML);
	            }
	            rootXML.appendChild(typesXML);
    	    }
    	    SDFCHelper.writeXMLFile(doc, PackageXMLOutFilePath);
		} catch (Exception e) {
    		throw new BuildException("Package XML could not be created from SFDCMeta file: " + e.getMessage());
		}
        
    }


}
