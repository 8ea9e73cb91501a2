/*
 * Sorts path strings from a comparison into added, changed and missing lists, resolving each path
 * against a list of metadata component descriptions to get its folder, type name and suffix; a
 * path with no matching description is dropped. All three add methods go through
 * parseFullPathGetMeta, so the lookup rules are the same for every list. createXMLDocument writes
 * the counts and the entries of all three lists as a "differences" DOM tree.
 * createComparePackgeXMLDocument groups the added and changed entries by XMLName under a "Package"
 * root with a version element. Nothing in this class clears the lists, so each document reflects
 * every item added since construction.
 */
package com.weldarex.ant.SDFC;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CompareDifference {
	private ArrayList<CompareElement>	added = new    ArrayList<CompareElement>();
	private ArrayList<CompareElement>	changed = new  ArrayList<CompareElement>();
	private ArrayList<CompareElement> 	missing = new  ArrayList<CompareElement>();
	
	/**
	 * One resolved path: fullpath holds the raw input string, while dirName, XMLName, suffix and
	 * hasMetaFile are copied from the matched component, not from the parsed path.
	 */
	class CompareElement{
		public String 	fullpath;
		public String 	name;
		public String 	XMLName 		= null;
		public String 	dirName 		= null;
		public String 	suffix 			= null;
		public Boolean	hasMetaFile 	= false;
	}
	
	/*
	 * Getters
	 */
	public ArrayList<CompareElement> getAdded(){return this.added;}
	/**
	 * The getters hand out the lists themselves, not copies, so a caller that changes them also
	 * changes what both document builders produce.
	 */
	public ArrayList<CompareElement> getChanged(){return this.changed;}	
	public ArrayList<CompareElement> getMissing(){return this.missing;}
	
	/*
	 * Add Item to added
	 */
	public void addItemToAdded(String differenceString, ArrayList<SDFCMetadataDescribeComponent> sfdcmeta){
		// A null result means no component matched the path; the item is then skipped without any
		// error.
		CompareElement elm = parseFullPathGetMeta(differenceString, sfdcmeta);
		if(elm!=null)
			this.added.add(elm);

	}
	
	/*
	 * add item to changed
	 */
	
	public void addItemToChanged(String differenceString, ArrayList<SDFCMetadataDescribeComponent> sfdcmeta){
		CompareElement elm = parseFullPathGetMeta(differenceString, sfdcmeta);
		if(elm!=null)
			this.changed.add(elm);
	}
	
	/*
	 * add Item to missing files
	 */
	public void addItemToMissing(String differenceString, ArrayList<SDFCMetadataDescribeComponent> sfdcmeta){
		CompareElement elm = parseFullPathGetMeta(differenceString, sfdcmeta);
		if(elm!=null)
			this.missing.add(elm);
		
		
	}
	
	/*
	 * Parses "folder/name.suffix" and looks up the matching metadata component
	 */
	public CompareElement parseFullPathGetMeta(String differenceString, ArrayList<SDFCMetadataDescribeComponent> sfdcmeta){
		CompareElement elm 			= null;
		String folder 				= null;
		String name 				= null;
		String suffix 				= null;
		
		/* Get the Folder and Name using pattern matching for metadata CustomObject, Workflow and others..*/
		Pattern pattern 			= Pattern.compile("^(\\w+)?\\/(.+)?\\.(.+)?");
		// Example: "objects/Account.object" gives folder "objects", name "Account" and suffix
		// "object". The name group is greedy, so the split falls on the last dot: "a/b.c.d" gives
		// name "b.c" and suffix "d". Each group is optional, so "/x.y" leaves folder null.
		Matcher matcher 			= pattern.matcher(differenceString);
		if(matcher.find()){
			if(matcher.groupCount() == 3){
				folder 		= matcher.group(1);
				name   		= matcher.group(2);
				suffix 		= matcher.group(3);
			}
		}else{
			// Fallback for a path with a slash but no later dot, e.g. "documents/Shared" gives
			// folder "documents" and name "Shared" with suffix left null. A string with no slash
			// matches neither pattern and leaves all three null, so no component can match it.
			pattern 	        = Pattern.compile("^(\\w+)?\\/(.+)?");
			matcher 	        = pattern.matcher(differenceString);
			
			if(matcher.find() && (matcher.groupCount() == 2)){
				folder  = matcher.group(1);
				name    = matcher.group(2);
			}
		}
		
		SDFCMetadataDescribeComponent 	foundComponent = null;
		// The first component in list order wins. A component whose Suffix is null accepts any
		// parsed suffix, so it beats a later component with the same DirName and an exact suffix.
		// When the parsed suffix is null, only suffix-less components can match. Folder and suffix
		// are compared ignoring case.
		for(SDFCMetadataDescribeComponent c: sfdcmeta){
			if( (( c.Suffix!=null) && c.Suffix.equalsIgnoreCase(suffix)) || c.Suffix==null){
				if(c.DirName!=null && c.DirName.equalsIgnoreCase(folder)){
					foundComponent = c;
					break;
				}
			}
		}
		
		if(foundComponent != null){
			elm 				= new CompareElement();
			elm.fullpath 		= differenceString;
			elm.name			= name;
			// For suffix-less types the extension stays part of the member name, e.g.
			// "documents/Shared/logo.png" gives name "Shared/logo" and suffix "png", which become
			// name "Shared/logo.png"; any inner slashes stay in the name.
			if(foundComponent.Suffix==null && suffix!=null)
				elm.name = elm.name +"."+suffix;
			elm.dirName			= foundComponent.DirName;
			elm.XMLName			= foundComponent.XMLName;
			// This stores the component's suffix, not the parsed one, so it is null for
			// suffix-less types even when the path had an extension.
			elm.suffix			= foundComponent.Suffix;
			elm.hasMetaFile     = foundComponent.HasMetaFile;
		}
		
		return elm;	
	}
	
	/*
	 * Create XML Document 
	 */
	public Document createXMLDocument () throws Exception{
		Document doc=null;
		try {
			DocumentBuilderFactory dFact 	= DocumentBuilderFactory.newInstance();
			DocumentBuilder build 			= dFact.newDocumentBuilder();
			doc 							= build.newDocument();
		
			// Resulting shape: differences, then counts with addedcount, changedcount and
			// missingcount, then optional added, changed and missing sections, each holding
			// component elements.
			Element rootXML 				= doc.createElement("differences");
			doc.appendChild(rootXML);
			
			// Counts are always written, including "0" for empty lists, while each section element
			// below is only added when its list is non-empty.
			Element countsXML 				= doc.createElement("counts");
			rootXML.appendChild(countsXML);
			
			Element addedCountsXML 			= doc.createElement("addedcount");
			addedCountsXML.appendChild(doc.createTextNode(Integer.toString(added.size())));
			countsXML.appendChild(addedCountsXML);
			
			Element changedCountsXML 		= doc.createElement("changedcount");
			changedCountsXML.appendChild(doc.createTextNode(Integer.toString(changed.size())));
			countsXML.appendChild(changedCountsXML);
			
			Element missingCountsXML 		= doc.createElement("missingcount");
			missingCountsXML.appendChild(doc.createTextNode(Integer.toString(missing.size())));
			countsXML.appendChild(missingCountsXML);
			
			/* Added */
			if(!added.isEmpty()){
				Element addedXML 			= doc.createElement("added");
				for(CompareElement comp:added){
					Element componentXML 	= doc.createElement("component");
					//--fullpath
					Element fullpathXML 	= doc.createElement("fullpath");
					// Each child element is created and appended even when its field is null, so
					// every component has the same five children in the same order, some of them
					// empty.
					if(comp.fullpath!=null)
						fullpathXML.appendChild(doc.createTextNode(comp.fullpath));
					componentXML.appendChild(fullpathXML);
					//--name
					Element nameXML 		= doc.createElement("name");
					if(comp.name!=null)
						nameXML.appendChild(doc.createTextNode(comp.name));
					componentXML.appendChild(nameXML);
					//--dirName
					Element dirNameXML 		= doc.createElement("DirName");
					if(comp.dirName!=null)
						dirNameXML.appendChild(doc.createTextNode(comp.dirName));
					componentXML.appendChild(dirNameXML);
					//--XMLName
					Element XMLNameXML 		= doc.createElement("XMLName");
					if(comp.XMLName!=null)
						XMLNameXML.appendChild(doc.createTextNode(comp.XMLName));
					componentXML.appendChild(XMLNameXML);
					//--suffix
					Element suffixXML 		= doc.createElement("suffix");
					if(comp.suffix!=null)
						suffixXML.appendChild(doc.createTextNode(comp.suffix));
					componentXML.appendChild(suffixXML);
					
					addedXML.appendChild(componentXML);
					
				}
				rootXML.appendChild(addedXML);
			}
			/*-- Changed --*/
			if(!changed.isEmpty()){
				Element changedXML 			= doc.createElement("changed");
				for(CompareElement comp:changed){
					Element componentXML 	= doc.createElement("component");
					//--fullpath
					Element fullpathXML 	= doc.createElement("fullpath");
					if(comp.fullpath!=null)
						fullpathXML.appendChild(doc.createTextNode(comp.fullpath));
					componentXML.appendChild(fullpathXML);
					//--name
					Element nameXML 		= doc.createElement("name");
					if(comp.name!=null)
						nameXML.appendChild(doc.createTextNode(comp.name));
					componentXML.appendChild(nameXML);
					//--dirName
					Element dirNameXML 		= doc.createElement("DirName");
					if(comp.dirName!=null)
						dirNameXML.appendChild(doc.createTextNode(comp.dirName));
					componentXML.appendChild(dirNameXML);
					//--XMLName
					Element XMLNameXML 		= doc.createElement("XMLName");
					if(comp.XMLName!=null)
						XMLNameXML.appendChild(doc.createTextNode(comp.XMLName));
					componentXML.appendChild(XMLNameXML);
					//--suffix
					Element suffixXML 		= doc.createElement("suffix");
					if(comp.suffix!=null)
						suffixXML.appendChild(doc.createTextNode(comp.suffix));
					componentXML.appendChild(suffixXML);
					changedXML.appendChild(componentXML);
				}
				rootXML.appendChild(changedXML);
			}
			/*-- Missing --*/
			if(!missing.isEmpty()){
				Element missingXML 			= doc.createElement("missing");
				for(CompareElement comp:missing){
					Element componentXML 	= doc.createElement("component");
					//--fullpath
					Element fullpathXML 	= doc.createElement("fullpath");
					if(comp.fullpath!=null)
						fullpathXML.appendChild(doc.createTextNode(comp.fullpath));
					componentXML.appendChild(fullpathXML);
					//--name
					Element nameXML 		= doc.createElement("name");
					if(comp.name!=null)
						nameXML.appendChild(doc.createTextNode(comp.name));
					componentXML.appendChild(nameXML);
					//--dirName
					Element dirNameXML 		= doc.createElement("DirName");
					if(comp.dirName!=null)
						dirNameXML.appendChild(doc.createTextNode(comp.dirName));
					componentXML.appendChild(dirNameXML);
					//--XMLName
					Element XMLNameXML 		= doc.createElement("XMLName");
					if(comp.XMLName!=null)
						XMLNameXML.appendChild(doc.createTextNode(comp.XMLName));
					componentXML.appendChild(XMLNameXML);
					//--suffix
					Element suffixXML 		= doc.createElement("suffix");
					if(comp.suffix!=null)
						suffixXML.appendChild(doc.createTextNode(comp.suffix));
					componentXML.appendChild(suffixXML);
					missingXML.appendChild(componentXML);
				}
				rootXML.appendChild(missingXML);
			}
			
		}catch(Exception e){
			// Only the message of the original exception is kept, prefixed with the method tag;
			// its type and stack trace are lost to the caller.
			throw new Exception(" [METHOD:createXMLDocument] "+ e.getMessage());
		}
		return doc;
	}
	
	//----------------------------------------------------------------------------------
	//  Create a Package xml document for the added and Changed (combined)
	//----------------------------------------------------------------------------------
	 public Document createComparePackgeXMLDocument (String version) throws Exception{
		Document doc=null;
		try {
			DocumentBuilderFactory dFact 	= DocumentBuilderFactory.newInstance();
			DocumentBuilder build 			= dFact.newDocumentBuilder();
			doc 							= build.newDocument();
		
			// Builds a package manifest: a version element followed by one types element per
			// XMLName, each with a name and its members.
			Element rootXML 				= doc.createElement("Package");
			doc.appendChild(rootXML);
			
			Element versionXML 			= doc.createElement("version");
			versionXML.appendChild(doc.createTextNode(version));
			rootXML.appendChild(versionXML);
			
			//--------------------------------------------------------------------------
			//   creates a dictionary to hold the members per metadata type
			//--------------------------------------------------------------------------
			HashMap<String, ArrayList<String>> membersTypeDictionary =  new HashMap<String, ArrayList<String>>();
			
			//--------------------------------------------------------------------------
			//   -- get the added and changed metadata 
			//--------------------------------------------------------------------------
			ArrayList<CompareElement> combinedAddedChangedList = getCombinedPackageList();
			
			for(CompareElement comp: combinedAddedChangedList){
				// Entries are grouped in a HashMap keyed by XMLName. Members keep the order
				// added-then-changed within a type, and a name listed in both lists appears twice.
				// The HashMap gives no fixed order, so the order of types elements may differ from
				// run to run.
				if(membersTypeDictionary.containsKey(comp.XMLName)){
					membersTypeDictionary.get(comp.XMLName).add(comp.name);
				}else{
					//--create a new list of items for this metadata type.
					ArrayList<String> alist = new ArrayList<String>();
					alist.add(comp.name);
					membersTypeDictionary.put(comp.XMLName, alist);
				}
			}
			//-- iterate over type and their items -----------------
			for (Map.Entry<String, ArrayList<String>> entry : membersTypeDictionary.entrySet()) {
				ArrayList<String> currList = entry.getValue();
				if(currList==null || currList.isEmpty()){
					continue;
				}
				Element typesXML = doc.createElement("types");
				//--- the metadata type name --
				Element nameXML = doc.createElement("name");
				// The map key becomes the type's name element; members follow in the list order
				// built above.
				nameXML.appendChild(doc.createTextNode(entry.getKey()));
				typesXML.appendChild(nameXML);
				//--------------------------------------------------------
				//-- iterate over members for this type of metadata ------
				//--------------------------------------------------------
				for(String m:currList){
					Element membersXML = doc.createElement("members");
					membersXML.appendChild(doc.createTextNode(m));
					typesXML.appendChild(membersXML);
				}
				//--append members for this type to the root		
				rootXML.appendChild(typesXML);
			}			
		}catch(Exception e){
			throw new Exception(" [METHOD:createComparePackgeXMLDocument] "+ e.getMessage());
		}
		return doc;
	}
	
	 //------------------------------------------------------------------------
	 // returns a combine list of added and changed metadata.
	 //------------------------------------------------------------------------
	public ArrayList<CompareElement> getCombinedPackageList(){
		// Builds a new list on each call with the added entries first, then the changed ones. The
		// CompareElement objects are shared with the original lists, so changing one changes both.
		ArrayList<CompareElement> combinedAddedChangedList = new ArrayList<CompareElement> ();
		//Add the items for the added
		combinedAddedChangedList.addAll(added);
		combinedAddedChangedList.addAll(changed);
		return combinedAddedChangedList;
	}
}
