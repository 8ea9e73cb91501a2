/*
 * Stand-in for sf:retrieve of Salesforce's Ant Migration Tool: copies the org's files that the
 * package.xml manifest names into retrieveTarget, in the org's layout, with the manifest as package.xml.
 */
package com.salesforce.stub;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.util.FileUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Copies the manifest's files from a local folder rather than retrieving them through the Metadata
 * API; a member with no file is skipped silently, where the real task warns that it cannot be
 * found.
 */
public class RetrieveTask extends OrgTask {

	private String retrieveTarget;
	private String unpackaged;

	public void setRetrieveTarget(String retrieveTarget) {this.retrieveTarget = retrieveTarget;}
	public void setUnpackaged(String unpackaged) {this.unpackaged = unpackaged;}

	public void execute() {
		File org = org();
		File target = getProject().resolveFile(retrieveTarget);
		File manifest = getProject().resolveFile(unpackaged);
		try {
			NodeList types = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest)
					.getElementsByTagName("types");
			for (int i = 0; i < types.getLength(); i++) {
				Element typeXML = (Element) types.item(i);
				MetadataType type = type(typeXML.getElementsByTagName("name").item(0).getTextContent().trim());
				NodeList members = typeXML.getElementsByTagName("members");
				for (int m = 0; m < members.getLength(); m++) {
					String member = members.item(m).getTextContent().trim();
					if (member.equals("*")) {
						File[] files = new File(org, type.dirName).listFiles();
						for (File file : files == null ? new File[0] : files) {
							if (file.isFile()) copy(org, target, type.dirName + "/" + file.getName());
						}
					} else if (type.inFolder && !member.contains("/")) {
						copy(org, target, type.dirName + "/" + member + "-meta.xml");
					} else {
						String path = type.dirName + "/" + member + (type.suffix == null ? "" : "." + type.suffix);
						copy(org, target, path);
						if (type.hasMetaFile) copy(org, target, path + "-meta.xml");
					}
				}
			}
			FileUtils.getFileUtils().copyFile(manifest, new File(target, "package.xml"));
		} catch (Exception e) {
			throw new BuildException("Retrieve failed: " + e.getMessage());
		}
	}

	private static void copy(File org, File target, String path) throws IOException {
		File file = new File(org, path);
		if (file.isFile()) FileUtils.getFileUtils().copyFile(file, new File(target, path));
	}
}
