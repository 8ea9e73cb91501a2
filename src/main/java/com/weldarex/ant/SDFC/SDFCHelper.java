/*
 * Runs targets of the build.xml in the working directory to describe or list metadata. It also
 * parses the text those runs produce into component objects and can save describe components as an
 * indented XML file. Each Call...Target method builds a fresh Ant Project, parses build.xml, sets
 * sf.* properties and runs one named target. getFileContent reads a text file into lines, and
 * convertToDescribeComponentList or convertToListComponentList turn those lines into components.
 * buildMetdaFileFromComponentList and writeXMLFile then write describe components to disk. Every
 * method is static, and no state is kept between calls.
 */
package com.weldarex.ant.SDFC;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SDFCHelper {
	
	/**
	 * Builds one line per component with the fields in the order XMLName, DirName, Suffix,
	 * HasMetaFile, InFolder, ChildObjects, separated by tab and dash. Null fields print as "null",
	 * and an empty list returns "". Example: "Foo\t - foos\t - foo\t - true\t - false\t - null\n".
	 */
	public static String PrintComponents(ArrayList<SDFCMetadataDescribeComponent> components) {
		String listString = "";
		
		for (SDFCMetadataDescribeComponent s : components)
		{
		    listString += s.XMLName + "\t - " + s.DirName + "\t - " + s.Suffix + "\t - " + s.HasMetaFile + "\t - " + s.InFolder + "\t - " + s.ChildObjects + "\n";
		}
		
		return listString;
	}
	
	
	/**
	 * Runs the describeMetadataHelper target of build.xml, which is resolved against the current
	 * working directory, passing the connection settings and the retrieve path and file as sf.*
	 * properties. Any failure, including a missing build.xml or target, reaches the caller as a
	 * plain Exception whose message is prefixed with the method name.
	 */
	public static void CallDescribeMetadataTarget(String retrievepath, String retrieveFile, String env, String username, String password, String serverurl) throws Exception {

		File buildFile = new File("build.xml");
		Project p = new Project();
		// The user property build.properties is set to the absolute path of build.xml itself.
		p.setUserProperty("build.properties", buildFile.getAbsolutePath());

		DefaultLogger consoleLogger = new DefaultLogger();
		consoleLogger.setErrorPrintStream(System.err);
		consoleLogger.setOutputPrintStream(System.out);
		// Only warnings and errors from the build reach the console.
		consoleLogger.setMessageOutputLevel(Project.MSG_WARN);
		
		p.addBuildListener(consoleLogger);

 		try {
	        // init loads Ant's default tasks and types, so it has to run before the build file is
	        // parsed.
	        p.init();
	        ProjectHelper helper = ProjectHelper.getProjectHelper();
	        // The helper is registered under the reference name Ant's parser looks up during
	        // parse.
	        p.addReference("ant.projectHelper", helper);
	        helper.parse(p, buildFile);
	        
	        // These are set after parsing, so they replace any same-named property build.xml sets
	        // at top level, because setProperty only yields to user properties.
	        p.setProperty("sf.env", env);
	        p.setProperty("sf.username", username);
	        p.setProperty("sf.password", password);
	        p.setProperty("sf.serverurl", serverurl);
			p.setProperty("sf.retrievepath", retrievepath);
			p.setProperty("sf.retrieveFile", retrieveFile);
			// Runs the target and its dependencies synchronously; a BuildException from any task
			// lands in the catch below.
			p.executeTarget("describeMetadataHelper");
			
		} catch (Exception e) {
			
			// Only the message is carried over; the cause's type and stack trace are not attached.
			throw new Exception(" [METHOD:CallDescribeMetadataTarget] " +  e.getMessage());
		}
	}
	
	/**
	 * Follows the same steps as CallDescribeMetadataTarget, but runs listMetadataHelper and also
	 * passes the metadata type to list as sf.retrieveMetadataType.
	 */
	public static void CallListMetadataTarget(String metadataTypeName, String retrievepath, String retrieveFile, String env, String username, String password, String serverurl) throws Exception {

		File buildFile = new File("build.xml");
		Project p = new Project();
		p.setUserProperty("build.properties", buildFile.getAbsolutePath());

		DefaultLogger consoleLogger = new DefaultLogger();
		consoleLogger.setErrorPrintStream(System.err);
		consoleLogger.setOutputPrintStream(System.out);
		consoleLogger.setMessageOutputLevel(Project.MSG_WARN);
		
		p.addBuildListener(consoleLogger);

 		try {
	        p.init();
	        ProjectHelper helper = ProjectHelper.getProjectHelper();
	        p.addReference("ant.projectHelper", helper);
	        helper.parse(p, buildFile);
	        
	        p.setProperty("sf.env", env);
	        p.setProperty("sf.username", username);
	        p.setProperty("sf.password", password);
	        p.setProperty("sf.serverurl", serverurl);
			p.setProperty("sf.retrieveMetadataType", metadataTypeName);
			p.setProperty("sf.retrievepath", retrievepath);
			p.setProperty("sf.retrieveFile", retrieveFile);
			p.executeTarget("listMetadataHelper");
			
		} catch (Exception e) {
			
			throw new Exception(" [METHOD:CallListMetadataTarget] " +  e.getMessage());
		}
	}
	

	/**
	 * Runs folderListMetadataHelper and adds the folder within the metadata type as sf.listfolder.
	 * Unlike the other two runners, it also fires the build-started event before init.
	 */
	public static void CallFolderListMetadataTarget(String metadataTypeName, String metadataTypeFolderName, String retrievepath, String retrieveFile, String env, String username, String password, String serverurl) throws Exception {

		File buildFile = new File("build.xml");
		Project p = new Project();
		p.setUserProperty("build.properties", buildFile.getAbsolutePath());

//	      we want some logging, so lets add a logger to the build listeners collection ...
	      DefaultLogger consoleLogger = new DefaultLogger();
	      consoleLogger.setErrorPrintStream(System.err);
	      consoleLogger.setOutputPrintStream(System.out);
	      consoleLogger.setMessageOutputLevel(Project.MSG_WARN);
	      p.addBuildListener(consoleLogger);

  		try {
	        // tell the project to fire up ...
	        p.fireBuildStarted();

	        // initalise the project so that it is ready to use ...
	        p.init();

	        // get the helper
	        ProjectHelper helper = ProjectHelper.getProjectHelper();

	        // add the helper to the reference, so that the parse() below knows what to use ...
	        p.addReference("ant.projectHelper", helper);

	        // parse the build file
	        helper.parse(p, buildFile);
	        
	        p.setProperty("sf.env", env);
	        p.setProperty("sf.username", username);
	        p.setProperty("sf.password", password);
	        p.setProperty("sf.serverurl", serverurl);
			p.setProperty("sf.retrieveMetadataType", metadataTypeName);
			p.setProperty("sf.listfolder", metadataTypeFolderName);
			p.setProperty("sf.retrievepath", retrievepath);
			p.setProperty("sf.retrieveFile", retrieveFile);
			p.executeTarget("folderListMetadataHelper");
			
		} catch (Exception e) {
			
			throw new Exception(" [METHOD:CallListMetadataTarget] " +  e.getMessage());
		}
	}
	
	
	/**
	 * Parses describe output line by line. An "XMLName: " line starts a component, the DirName,
	 * Suffix, HasMetaFile and InFolder lines fill it, and a "ChildObjects: " line closes it and
	 * appends it. Lines before the first XMLName are ignored, and a component with no ChildObjects
	 * line is dropped. Example: "XMLName: Foo", "DirName: foos", "Suffix: null", "HasMetaFile:
	 * true", "InFolder: false", "ChildObjects: *" give one component with Suffix null and
	 * HasMetaFile true.
	 */
	public static ArrayList<SDFCMetadataDescribeComponent> convertToDescribeComponentList(ArrayList<String> fileContents) {
		ArrayList<SDFCMetadataDescribeComponent> components = new ArrayList<SDFCMetadataDescribeComponent>();
		SDFCMetadataDescribeComponent currComponent = null;
		
        for(int i = 0; i < fileContents.size(); i++) {
        	Pattern pattern1 = Pattern.compile("^XMLName: (.+)$");
          	Matcher matcher1 = pattern1.matcher(fileContents.get(i));
          	// groupCount reports the groups in the pattern, which is always 1 here, so only find()
          	// decides.
          	if(matcher1.find() && matcher1.groupCount() == 1) { // Start of item
          		// A second XMLName line before ChildObjects replaces the unfinished component,
          		// which is lost.
          		currComponent = new SDFCMetadataDescribeComponent();
          		currComponent.XMLName = matcher1.group(1);
          	}
          	
          	Pattern pattern2 = Pattern.compile("^DirName: (.+)$");
          	Matcher matcher2 = pattern2.matcher(fileContents.get(i));
          	if(matcher2.find() && matcher2.groupCount() == 1 && currComponent != null ) {
          		currComponent.DirName = matcher2.group(1);
          	}
          	
          	Pattern pattern3 = Pattern.compile("^Suffix: (.+)$");
          	Matcher matcher3 = pattern3.matcher(fileContents.get(i));
          	if(matcher3.find() && matcher3.groupCount() == 1 && currComponent != null &&
          			!matcher3.group(1).equalsIgnoreCase("null")) {
          		currComponent.Suffix = matcher3.group(1);
          	}
          	
          	Pattern pattern4 = Pattern.compile("^HasMetaFile: (.+)$");
          	Matcher matcher4 = pattern4.matcher(fileContents.get(i));
          	if(matcher4.find() && matcher4.groupCount() == 1 && currComponent != null ) {
          		// Boolean.valueOf gives true only for "true" in any case; any other text gives
          		// false.
          		currComponent.HasMetaFile = Boolean.valueOf(matcher4.group(1));
          	}
          	
          	Pattern pattern5 = Pattern.compile("^InFolder: (.+)$");
          	Matcher matcher5 = pattern5.matcher(fileContents.get(i));
          	if(matcher5.find() && matcher5.groupCount() == 1 && currComponent != null ) {
          		currComponent.InFolder = Boolean.valueOf(matcher5.group(1));
          	}
          	
          	Pattern pattern6 = Pattern.compile("^ChildObjects: (.+)$");
          	Matcher matcher6 = pattern6.matcher(fileContents.get(i));
          	if(matcher6.find() && matcher6.groupCount() == 1 && currComponent != null ) {
          		// The child object text is not kept; every returned component has ChildObjects
          		// null.
          		currComponent.ChildObjects = null;
          		// This is end of item for this component
          		components.add(currComponent);
          		// After the reset, field lines are ignored until the next XMLName line.
          		currComponent = null;
          	}
        }
        return components;
	}
	
	/**
	 * Returns every line of the file without line terminators, or an empty list when the path is
	 * not an existing regular file. Read errors become a BuildException whose message names this
	 * method.
	 */
	public static ArrayList<String> getFileContent(String fileName) throws BuildException {
	   ArrayList<String> result = new ArrayList<String>();
	   File aFile = new File(fileName);

       // A missing file is not treated as an error, so callers cannot tell it apart from an empty
       // file.
       if(!aFile.isFile())return result;
       
       BufferedReader reader = null;
       try {
        reader = new BufferedReader( new FileReader (aFile));
        String         aLine          = null;

        while( (aLine = reader.readLine()) != null ) {
          result.add(aLine);
        }
        reader.close();   
        
       } catch (Exception e1) {
       	throw new BuildException("Problem reading Metadata file:  [METHOD:getFileContent] " + e1.getMessage());
       }
       return result;
	    
   }
	
	 /**
	  * Writes the components as SDFCMetadata/Components/Component elements, with one child element
	  * per field, to FileP through writeXMLFile. A null string field produces an empty element,
	  * and ChildObjects is always written empty.
	  */
	 public static void buildMetdaFileFromComponentList(ArrayList<SDFCMetadataDescribeComponent> components, String FileP) throws Exception {
		 
		 try {
			 	DocumentBuilderFactory dFact = DocumentBuilderFactory.newInstance();
				DocumentBuilder build = dFact.newDocumentBuilder();
				Document doc = build.newDocument();		

				// Root node
				Element rootXML = doc.createElement("SDFCMetadata");
				doc.appendChild(rootXML);
				
				// Components Node
				Element componentsXML = doc.createElement("Components");
				rootXML.appendChild(componentsXML);
				
				for (SDFCMetadataDescribeComponent comp: components){
					Element componentXML = doc.createElement("Component");
					
					Element XMLNameXML = doc.createElement("XMLName");
					if (comp.XMLName != null) {
						XMLNameXML.appendChild(doc.createTextNode(comp.XMLName));
					}
					componentXML.appendChild(XMLNameXML);
					
					Element DirNameXML = doc.createElement("DirName");
					if (comp.DirName != null) {
						DirNameXML.appendChild(doc.createTextNode(comp.DirName));
					}
					componentXML.appendChild(DirNameXML);
					
					Element SuffixXML = doc.createElement("Suffix");
					if (comp.Suffix != null) {
						SuffixXML.appendChild(doc.createTextNode(comp.Suffix));
					}
					componentXML.appendChild(SuffixXML);
					
					Element HasMetaFileXML = doc.createElement("HasMetaFile");
					// toString is called directly, so a null HasMetaFile or InFolder throws
					// NullPointerException, which the catch below rethrows as a plain Exception.
					HasMetaFileXML.appendChild(doc.createTextNode(comp.HasMetaFile.toString()));
					componentXML.appendChild(HasMetaFileXML);
					
					Element InFolderXML = doc.createElement("InFolder");
					InFolderXML.appendChild(doc.createTextNode(comp.InFolder.toString()));
					componentXML.appendChild(InFolderXML);
					
					
					Element ChildObjectsXML = doc.createElement("ChildObjects");
					ChildObjectsXML.appendChild(doc.createTextNode(""));
					componentXML.appendChild(ChildObjectsXML);
					
					componentsXML.appendChild(componentXML);
				}
			
				writeXMLFile(doc, FileP);
				
			} catch(Exception e){
				throw new Exception(" [METHOD:buildMetdaFileFromComponentList] " + e.getMessage());
			}
		   
	   }
	  /**
	   * Serialises doc to xmlOutfile with indentation; if either argument is null, nothing is
	   * written and no error is raised.
	   */
	  public static void writeXMLFile(Document doc, String xmlOutfile) throws Exception{
			try {			
				if (doc != null && xmlOutfile != null) {  
					TransformerFactory tranFactory = TransformerFactory.newInstance();
					Transformer aTransformer = tranFactory.newTransformer();
					aTransformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
					// Sets the indent width to four spaces, which INDENT alone does not specify
					// for the JDK's built-in transformer.
					aTransformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
					aTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
					DOMSource source = new DOMSource(doc);
					
					FileWriter  fos = new FileWriter(xmlOutfile);
					
					StreamResult result = new StreamResult(fos);
					aTransformer.transform(source, result);
				} 
			} catch (Exception e){
				throw new Exception(" [METHOD:writeXMLFile] " + e.getMessage());
			}
		}


	/**
	 * Parses list output line by line. A "FileName: " line starts a component, the FullName/Id,
	 * Manageable State, Namespace Prefix and Created By lines fill it, and the "Last Modified By"
	 * line closes it and appends it. A component with no such closing line is dropped.
	 */
	public static ArrayList<SDFCMetadataListComponent> convertToListComponentList(ArrayList<String> fileContents) {
		ArrayList<SDFCMetadataListComponent> components = new ArrayList<SDFCMetadataListComponent>();
		SDFCMetadataListComponent currComponent = null;
		
        for(int i = 0; i < fileContents.size(); i++) {
        	Pattern pattern1 = Pattern.compile("^FileName: (.+)$");
          	Matcher matcher1 = pattern1.matcher(fileContents.get(i));
          	if(matcher1.find() && matcher1.groupCount() == 1) { // Start of item
          		currComponent = new SDFCMetadataListComponent();
          		currComponent.FileName = matcher1.group(1);
          	}
          	
          	// The optional first group is greedy, so the split falls at the last slash. "Foo/01p"
          	// gives FullName "Foo" and Id "01p", "a/b/c" gives "a/b" and "c", "/X" leaves FullName
          	// null, and "Foo/" gives an empty Id.
          	Pattern pattern2 = Pattern.compile("^FullName/Id: (.+)?/(.*)$");
          	Matcher matcher2 = pattern2.matcher(fileContents.get(i));
          	if(matcher2.find() && matcher2.groupCount() == 2 && currComponent != null ) {
          		currComponent.FullName = matcher2.group(1);
          		currComponent.Id = matcher2.group(2);
          	}
          	
          	Pattern pattern3 = Pattern.compile("^Manageable State: (.+)$");
          	Matcher matcher3 = pattern3.matcher(fileContents.get(i));
          	if(matcher3.find() && matcher3.groupCount() == 1 && currComponent != null) {
          		currComponent.Manageable_State = matcher3.group(1);
          	}
          	
          	Pattern pattern4 = Pattern.compile("^Namespace Prefix: (.+)$");
          	Matcher matcher4 = pattern4.matcher(fileContents.get(i));
          	if(matcher4.find() && matcher4.groupCount() == 1 && currComponent != null ) {
          		currComponent.Namespace_Prefix = matcher4.group(1);
          	}
          	
          	// Text between "Created By " and ": " is skipped, and the rest splits into name and id
          	// at its last slash.
          	Pattern pattern5 = Pattern.compile("^Created By .+: (.+)?/(.+)$");
          	Matcher matcher5 = pattern5.matcher(fileContents.get(i));
          	if(matcher5.find() && matcher5.groupCount() == 2 && currComponent != null ) {
          		currComponent.Created_By_Name = matcher5.group(1);
          		currComponent.Created_By_Id = matcher5.group(2);
          	}
          	

          	Pattern pattern6 = Pattern.compile("^Last Modified By .+: (.+)?/(.+)$");
          	Matcher matcher6 = pattern6.matcher(fileContents.get(i));
          	if(matcher6.find() && matcher6.groupCount() == 2 && currComponent != null ) {
          		currComponent.Last_Modified_By_Name = matcher6.group(1);
          		currComponent.Last_Modified_By_Id = matcher6.group(2);
          		// This is end of item for this component
          		components.add(currComponent);
          		currComponent = null;
          	}
        }
        return components;
	}
	
}
