/*
 * Stand-in for Salesforce's Ant Migration Tool (ant-salesforce.jar) and the org it talks to.
 * The base of the sf: tasks: the org is a folder named by serverurl as a file: URL, laid out
 * as the Metadata API's files; the login is not checked.
 */
package com.salesforce.stub;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public abstract class OrgTask extends Task {

	/* One metadata type of the stand-in's small catalogue */
	static final class MetadataType {
		final String xmlName;
		final String dirName;
		final String suffix;
		final boolean hasMetaFile;
		final boolean inFolder;

		MetadataType(String xmlName, String dirName, String suffix, boolean hasMetaFile, boolean inFolder) {
			this.xmlName = xmlName;
			this.dirName = dirName;
			this.suffix = suffix;
			this.hasMetaFile = hasMetaFile;
			this.inFolder = inFolder;
		}

		/* The member name of a file of this type: the name without the suffix, or as it is when the type has none */
		String memberName(String fileName) {
			if (suffix != null && fileName.endsWith("." + suffix)) {
				return fileName.substring(0, fileName.length() - suffix.length() - 1);
			}
			return fileName;
		}
	}

	static final List<MetadataType> CATALOGUE = Arrays.asList(
			new MetadataType("ApexClass", "classes", "cls", true, false),
			new MetadataType("ApexTrigger", "triggers", "trigger", true, false),
			new MetadataType("ApexPage", "pages", "page", true, false),
			new MetadataType("CustomObject", "objects", "object", false, false),
			new MetadataType("Workflow", "workflows", "workflow", false, false),
			new MetadataType("EmailTemplate", "email", "email", true, true),
			new MetadataType("Report", "reports", "report", false, true),
			new MetadataType("Document", "documents", null, true, true));

	protected String username;
	protected String password;
	protected String serverurl;

	public void setUsername(String username) {this.username = username;}
	public void setPassword(String password) {this.password = password;}
	public void setServerurl(String serverurl) {this.serverurl = serverurl;}

	static MetadataType type(String xmlName) {
		for (MetadataType type : CATALOGUE) {
			if (type.xmlName.equals(xmlName)) return type;
		}
		throw new BuildException("Unknown metadata type: " + xmlName);
	}

	/* The org's folder, from serverurl as a file: URL */
	protected File org() {
		if (serverurl == null || !serverurl.startsWith("file:")) {
			throw new BuildException("serverurl must be a file: URL naming the org's folder: " + serverurl);
		}
		File org = getProject().resolveFile(serverurl.substring("file:".length()));
		if (!org.isDirectory()) {
			throw new BuildException("No org at " + serverurl);
		}
		return org;
	}

	/* An id computed from what it names, in the shape of a Salesforce id */
	static String id(String keyPrefix, String key) {
		return keyPrefix + String.format("%012X", key.hashCode() & 0xffffffffL);
	}

	protected void writeResult(String resultFilePath, String content) {
		try (FileWriter writer = new FileWriter(getProject().resolveFile(resultFilePath))) {
			writer.write(content);
		} catch (IOException e) {
			throw new BuildException("Could not write " + resultFilePath + ": " + e.getMessage());
		}
	}
}
