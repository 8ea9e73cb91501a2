/*
 * Stand-in for sf:describeMetadata of Salesforce's Ant Migration Tool: writes the stand-in's
 * catalogue of metadata types to resultFilePath, one item per type.
 */
package com.salesforce.stub;

public class DescribeMetadataTask extends OrgTask {

	private String resultFilePath;

	public void setResultFilePath(String resultFilePath) {this.resultFilePath = resultFilePath;}

	public void execute() {
		org();
		StringBuilder result = new StringBuilder();
		for (MetadataType type : CATALOGUE) {
			result.append("************************************************************\n")
					.append("XMLName: ").append(type.xmlName).append('\n')
					.append("DirName: ").append(type.dirName).append('\n')
					.append("Suffix: ").append(type.suffix).append('\n')
					.append("HasMetaFile: ").append(type.hasMetaFile).append('\n')
					.append("InFolder: ").append(type.inFolder).append('\n')
					.append("ChildObjects: *\n");
		}
		writeResult(resultFilePath, result.toString());
	}
}
