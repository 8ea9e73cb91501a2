/*
 * Builds a deployable package from the differences between two environments. execute first runs
 * BuildPackageXML and the build.xml target retrieveHelper for the source side, then for the
 * destination side, into the src and dst subfolders of the working path. It then runs
 * compareZipHelper on the two retrieved zips and reads the added, changed and removed paths from
 * the resulting compare1.xml. Those paths are classified by CompareDifference against component
 * descriptions read from the dst folder, which yields compare2.xml and package/package.xml.
 * Finally the listed entries are copied out of the source zip into the package folder.
 */
package com.weldarex.ant.SDFC;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class CompareEnvironments {

	/**
	 * Root of all output: src, dst and package subfolders plus compare1.xml and compare2.xml are
	 * created beneath it.
	 */
	private String SFDCMetaWorkingPath;		// GENERIC FOLDER FOR THE COMPARE DROP
	private String usernameSRC;		
	private String passwordSRC;
	private String serverurlSRC;
	private String envSRC;
	private String usernameDST;		
	private String passwordDST;
	private String serverurlDST;
	private String envDST;	
	/**
	 * Passed to both BuildPackageXML runs and to the package.xml written for the package folder.
	 */
	private String version;

	public void setSFDCMetaWorkingPath(String SFDCMetaWorkingPath) {this.SFDCMetaWorkingPath = SFDCMetaWorkingPath;}
	public void setUsernameSRC(String usernameSRC) {this.usernameSRC = usernameSRC;} 
	public void setPasswordSRC(String passwordSRC) {this.passwordSRC = passwordSRC;}	
	public void setServerurlSRC(String serverurlSRC) {this.serverurlSRC = serverurlSRC;}	
	public void setEnvSRC(String envSRC) {this.envSRC = envSRC;}
	public void setUsernameDST(String usernameDST) {this.usernameDST = usernameDST;} 
	public void setPasswordDST(String passwordDST) {this.passwordDST = passwordDST;}	
	public void setServerurlDST(String serverurlDST) {this.serverurlDST = serverurlDST;}	
	public void setEnvDST(String envDST) {this.envDST = envDST;}	 
	public void setVersion(String version) {this.version = version;}

	
	/**
	 * Every setter must have been called before this runs. Any checked failure inside the try
	 * block is printed and rethrown as a BuildException carrying its message.
	 */
	public void execute() throws BuildException {
	
		// Checked before constructing the File, because new File(null) throws a
		// NullPointerException instead of a readable build error.
		if (SFDCMetaWorkingPath == null || SFDCMetaWorkingPath.trim().length()==0) {throw new BuildException("The [SFDCMetaWorkingPath ] path passed in doesn't seem to be a valid directory");}
	
		File fileCheck_SFDCMetaWorkingPath = new File(SFDCMetaWorkingPath); 
		if (!fileCheck_SFDCMetaWorkingPath.isDirectory()) {throw new BuildException("The [SFDCMetaWorkingPath ] path passed in doesn't seem to be a valid directory");}	
	
	try {
		
		// SOURCE
		System.out.println("processing source......");	
		String sourceString = "src";
		// With a working path of /tmp/cmp this gives /tmp/cmp/src and /tmp/cmp/src/package.xml.
		String SRC_SFDCMetaWorkingPath = SFDCMetaWorkingPath+"/"+sourceString;
		String SRC_SFDCMetaWorkingPath_packageXML = SRC_SFDCMetaWorkingPath+"/package.xml";
		// The folder has to exist before BuildPackageXML writes package.xml into it.
		new File(SRC_SFDCMetaWorkingPath).mkdirs();
		
		BuildPackageXML bpSRC = new BuildPackageXML();
		bpSRC.setSFDCMetaWorkingPath(SRC_SFDCMetaWorkingPath);
		bpSRC.setPackageXMLOutFilePath(SRC_SFDCMetaWorkingPath_packageXML);
		bpSRC.setVersion(version);
		bpSRC.setEnv(envSRC);		
		bpSRC.setUsername(usernameSRC);
		bpSRC.setPassword(passwordSRC);
		bpSRC.setServerurl(serverurlSRC);
		bpSRC.execute();
		
		// sourceString is passed as the results file name, and the zip is later looked for at
		// src/src.zip.
		CallRetrieveTarget(SRC_SFDCMetaWorkingPath_packageXML,SRC_SFDCMetaWorkingPath,sourceString,envSRC,usernameSRC,passwordSRC,serverurlSRC);
		
		// DESTINATION
		System.out.println("processing destination......");
		String destinationString = "dst";
		String DST_SFDCMetaWorkingPath = SFDCMetaWorkingPath+"/"+destinationString;
		String DST_SFDCMetaWorkingPath_packageXML = DST_SFDCMetaWorkingPath+"/package.xml";
		new File(DST_SFDCMetaWorkingPath).mkdirs();
		
		BuildPackageXML bpDST = new BuildPackageXML();
		bpDST.setSFDCMetaWorkingPath(DST_SFDCMetaWorkingPath);
		bpDST.setPackageXMLOutFilePath(DST_SFDCMetaWorkingPath_packageXML);
		bpDST.setVersion(version);
		bpDST.setEnv(envDST);		
		bpDST.setUsername(usernameDST);
		bpDST.setPassword(passwordDST);
		bpDST.setServerurl(serverurlDST);
		bpDST.execute();

		CallRetrieveTarget(DST_SFDCMetaWorkingPath_packageXML,DST_SFDCMetaWorkingPath,destinationString,envDST,usernameDST,passwordDST,serverurlDST);
		
		// COMPARE 1
		System.out.println("processing comparison......");
		String compareFileString1 = "compare1";
		// For /tmp/cmp these are /tmp/cmp/src/src.zip and /tmp/cmp/dst/dst.zip, so the retrieve
		// target must have written each zip under that name.
		String zip1 = SRC_SFDCMetaWorkingPath+"/"+sourceString+".zip";
		String zip2 = DST_SFDCMetaWorkingPath+"/"+destinationString+".zip";

		// The working path and the name compare1 are handed to the target as sf.zipComparePath and
		// sf.zipCompareFile, and the next steps expect the diff at /tmp/cmp/compare1.xml.
		CallZippDiffTarget(SFDCMetaWorkingPath,compareFileString1,zip1,zip2);
		
		CompareDifference differences = new CompareDifference();
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true);
		DocumentBuilder builder = domFactory.newDocumentBuilder();
		Document docCompare = builder.parse(SFDCMetaWorkingPath+"/"+compareFileString1+".xml");	
		
		// Each list has -meta.xml suffixes stripped and duplicates removed, so a file and its meta
		// file count once. Sorting fixes the order in which items reach CompareDifference.
		ArrayList<String> nodeAdded = GetFilterListOfValues(docCompare, "/zipdiff/differences/added/text()");	
		Collections.sort(nodeAdded);
		ArrayList<String> nodeChanged = GetFilterListOfValues(docCompare, "/zipdiff/differences/changed/text()");	
		Collections.sort(nodeChanged);
		ArrayList<String> nodeMissing = GetFilterListOfValues(docCompare, "/zipdiff/differences/removed/text()");	
		Collections.sort(nodeMissing);	
		// When nothing differs, execute returns before compare2.xml or the package folder is
		// created.
		if (nodeAdded.isEmpty() && nodeChanged.isEmpty() && nodeMissing.isEmpty()) {System.out.println("NO CHANGES");return;}
		
		BuildSDFCMetadata bMeta = new BuildSDFCMetadata();
		bMeta.setSFDCMetaWorkingPath(DST_SFDCMetaWorkingPath);
		// Component descriptions come from the destination folder only, and all three lists are
		// classified against them.
		ArrayList<SDFCMetadataDescribeComponent> components = bMeta.GetDescribeComponentFromDescribeFile();
	
		for (String s:nodeAdded) {differences.addItemToAdded(s,components);}
		for (String s:nodeChanged) {differences.addItemToChanged(s,components);}
		for (String s:nodeMissing) {differences.addItemToMissing(s,components);}
		
		Document docCompareCleaned = differences.createXMLDocument();
		String compareFileString2 = "compare2";
		
		// Checked before writing so that a failed document becomes a BuildException with a
		// specific message.
		if (docCompareCleaned == null) {throw new BuildException(" Unable to build compare archive. Could not create compare XML");}	
		SDFCHelper.writeXMLFile(docCompareCleaned, SFDCMetaWorkingPath+"/"+compareFileString2+".xml");
		
		//PACKAGE XML CREATION FOR DEPLOY FOLDER
		Document docComparePackagexml = differences.createComparePackgeXMLDocument(version);
		// Created here because the extracted files and package.xml are placed under it.
		String SFDCMetaWorkingPathPackage = SFDCMetaWorkingPath+"/"+"package";
		new File(SFDCMetaWorkingPathPackage).mkdirs();
		
		if (docComparePackagexml == null) {throw new BuildException(" Unable to build compare package archive. Could not create compare package  XML");}	
		SDFCHelper.writeXMLFile(docComparePackagexml, SFDCMetaWorkingPathPackage+"/"+"package.xml");
		
		//SAVE Added and Changed Files to Deploy Directory
		
		ArrayList<CompareDifference.CompareElement> combinedAddedChangedList = differences.getCombinedPackageList();
		// Each element of the list returned by getCombinedPackageList is extracted from the source
		// zip, never the destination zip. When hasMetaFile is set, its -meta.xml companion is
		// extracted too, which restores the suffix stripped earlier.
		for (CompareDifference.CompareElement comp:combinedAddedChangedList){
			ExtractFileFromZipToLocation(SRC_SFDCMetaWorkingPath+"/"+sourceString+".zip", comp.fullpath,SFDCMetaWorkingPathPackage);
			if(comp.hasMetaFile){
				ExtractFileFromZipToLocation(SRC_SFDCMetaWorkingPath+"/"+sourceString+".zip", comp.fullpath+"-meta.xml",SFDCMetaWorkingPathPackage);	
			}
		}
		
		System.out.println("COMPARE BUILT");
		
		}
		 catch (Exception e) {e.printStackTrace();throw new BuildException(" Unable to build compare archive " + e.getMessage());}
	}


	
	//HELPER VOID - unsorted (removing duplicates)
	public ArrayList<String> GetFilterListOfValues(Document doc, String xpression) throws Exception
	{		
		// Values are kept in order of first appearance. For the nodes classes/A.cls and
		// classes/A.cls-meta.xml the result is the single entry classes/A.cls.
		ArrayList<String> nodeTextValues = new ArrayList<String>();
	
		try {
	        XPath xpath =  XPathFactory.newInstance().newXPath();
	       	XPathExpression expr = xpath.compile(xpression);
	       	// The expressions used by execute end in text(), so the node set holds text nodes
	       	// whose node value is their text.
	       	NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
	       	for (int i = 0; i < nodes.getLength(); i++) {
	       		// replace removes every occurrence of -meta.xml, not only a trailing one.
	       		String nodeString = nodes.item(i).getNodeValue().replace("-meta.xml","");
	       		if(!nodeTextValues.contains(nodeString)) {nodeTextValues.add(nodeString);}
	       	}
		} 
		catch (Exception e) {throw new Exception(" [METHOD:GetFilterListOfValues] " + e.getMessage());}
		return nodeTextValues;
	}
	
//********* HELPER VOIDS ***************//
	
	public static void CallRetrieveTarget(String packageName, String retrievepath, String retrieveFile, String env, String username, String password, String serverurl) throws Exception {
		
		// Resolved against the process working directory, so build.xml must sit where the JVM was
		// started.
		File buildFile = new File("build.xml");
		Project p = new Project();
		// The absolute path of build.xml is exposed to it as the user property build.properties.
		p.setUserProperty("build.properties", buildFile.getAbsolutePath());
		
		DefaultLogger consoleLogger = new DefaultLogger();
		consoleLogger.setErrorPrintStream(System.err);
		consoleLogger.setOutputPrintStream(System.out);
		// Only warnings and errors from the target reach the console.
		consoleLogger.setMessageOutputLevel(Project.MSG_WARN);
		p.addBuildListener(consoleLogger);
		
		try {
			p.init();
			
			ProjectHelper helper = ProjectHelper.getProjectHelper();
			p.addReference("ant.projectHelper", helper);
			// Properties are set only after parsing, then retrieveHelper runs with the connection
			// details, package.xml path and results location.
			helper.parse(p, buildFile);	
	
			p.setProperty("sf.env",env);
			p.setProperty("sf.username", username);
			p.setProperty("sf.password", password);
			p.setProperty("sf.serverurl", serverurl);
			
			p.setProperty("sf.packageXML", packageName);
			p.setProperty("sf.ResultsPath", retrievepath);
			p.setProperty("sf.ResultsFile", retrieveFile);
			
			p.executeTarget("retrieveHelper");
		}
		catch(Exception e) {throw new Exception(" [METHOD:CallRetrieveTarget] " + e.getMessage());}
	}


	/**
	 * Uses the same fresh-project setup as CallRetrieveTarget, then runs compareZipHelper with
	 * both zip paths and the output folder and name.
	 */
	public static void CallZippDiffTarget(String zipComparePath, String zipCompareFile, String zip1, String zip2) throws Exception {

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

			p.setProperty("sf.zip1", zip1);
			p.setProperty("sf.zip2", zip2);
			p.setProperty("sf.zipComparePath", zipComparePath);
			p.setProperty("sf.zipCompareFile", zipCompareFile);
				
			p.executeTarget("compareZipHelper");
		}
		catch(Exception e) {throw new Exception(" [METHOD:CallZippDiffTarget] " + e.getMessage());}
	}

	
	/**
	 * Returns without doing anything if any argument is null or empty, but throws if
	 * extractLocation exists yet is not a directory.
	 */
	public void ExtractFileFromZipToLocation(String zipFile, String fileEntry, String extractLocation) throws Exception
	{
		if (zipFile== null || zipFile.isEmpty()) {return;}
		if (fileEntry== null || fileEntry.isEmpty()) {return;}
		if (extractLocation== null || extractLocation.isEmpty()) {return;}
		File fileCheck_extractLocation = new File(extractLocation); 
		if (!fileCheck_extractLocation.isDirectory()) {throw new Exception("The [extractLocation ] path doesn't seem to be a valid directory");}
		
		try {
			File extractDestination = new File(extractLocation + "/" + fileEntry);
			String extractBasePath = fileCheck_extractLocation.getCanonicalPath() + File.separator;
			// Compares canonical paths so that an entry name such as ../x, which would resolve
			// outside extractLocation, is skipped without writing anything.
			if (!extractDestination.getCanonicalPath().startsWith(extractBasePath)) {return;}
			
			FileInputStream fin = new FileInputStream(zipFile);
			ZipInputStream zin = new ZipInputStream(fin);
	    
			// position the stream on the requested entry
			ZipEntry entry;
			// Scans the entries in order and stops at the first whose name equals fileEntry
			// exactly.
			while ((entry = zin.getNextEntry()) != null && !entry.getName().equals(fileEntry)) {}
			// A missing entry is not an error: the stream is closed and nothing is written.
			if (entry == null) {zin.close(); return;}
	    
			// Creates the intermediate folders, so an entry like classes/A.cls lands in
			// extractLocation/classes/A.cls.
			extractDestination.getParentFile().mkdirs();
			OutputStream os = new FileOutputStream(extractDestination);		
	    
			int length;
			byte[] buffer = new byte[1024];
			// read returns data of the current entry only and signals its end with -1, so only
			// this one entry is copied.
			while ((length = zin.read(buffer)) > 0){os.write(buffer, 0, length);}

			os.close();
			zin.close();
		}
		catch(Exception e) {throw new Exception(" [METHOD:ExtractFileFromZipToLocation] " + e.getMessage());}
	}

}
