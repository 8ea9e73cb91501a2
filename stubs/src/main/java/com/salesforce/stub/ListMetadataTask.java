/*
 * Stand-in for sf:listMetadata of Salesforce's Ant Migration Tool: lists the org's items of one
 * metadata type (the folders of an in-folder type for <Type>Folder, the files in one folder with
 * folder) to resultFilePath, meta files aside.
 */
package com.salesforce.stub;

import java.io.File;
import java.util.Arrays;

/**
 * Lists a local folder's files in listMetadata's text format instead of querying an org through
 * the Metadata API; each entry shows as unmanaged, with the task's own user as creator and last
 * modifier.
 */
public class ListMetadataTask extends OrgTask {

	private String metadataType;
	private String folder;
	private String resultFilePath;

	public void setMetadataType(String metadataType) {this.metadataType = metadataType;}
	public void setFolder(String folder) {this.folder = folder;}
	public void setResultFilePath(String resultFilePath) {this.resultFilePath = resultFilePath;}

	public void execute() {
		File org = org();
		boolean listFolders = metadataType.endsWith("Folder");
		MetadataType type = type(metadataType.equals("EmailFolder") ? "EmailTemplate"
				: listFolders ? metadataType.substring(0, metadataType.length() - "Folder".length()) : metadataType);
		String prefix = (folder == null || listFolders) ? "" : folder + "/";
		File[] files = new File(org, type.dirName + "/" + prefix).listFiles();
		if (files == null) files = new File[0];
		Arrays.sort(files);

		String userId = id("005", String.valueOf(username));
		StringBuilder result = new StringBuilder();
		for (File file : files) {
			String name = file.getName();
			if (listFolders ? !file.isDirectory() : (!file.isFile() || name.endsWith("-meta.xml"))) continue;
			String fileName = type.dirName + "/" + prefix + name;
			String fullName = prefix + (listFolders ? name : type.memberName(name));
			result.append("************************************************************\n")
					.append("FileName: ").append(fileName).append('\n')
					.append("FullName/Id: ").append(fullName).append('/').append(id("000", fileName)).append('\n')
					.append("Manageable State: unmanaged\n")
					.append("Namespace Prefix: \n")
					.append("Created By (Name/ID): ").append(username).append('/').append(userId).append('\n')
					.append("Last Modified By (Name/ID): ").append(username).append('/').append(userId).append('\n');
		}
		writeResult(resultFilePath, result.toString());
	}
}
