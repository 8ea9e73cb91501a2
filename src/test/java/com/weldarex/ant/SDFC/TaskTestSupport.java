package com.weldarex.ant.SDFC;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

/*
 * What the task tests share: the sample orgs of the Salesforce stand-in, a fresh working folder
 * under target/, and XPath over a written XML file. The tests run in the project's root, where build.xml is.
 */
class TaskTestSupport {

	static final String ORG_SRC = "file:stubs/orgs/src";
	static final String ORG_DST = "file:stubs/orgs/dst";

	static File newWorkingPath(String name) throws Exception {
		return Files.createTempDirectory(Paths.get("target"), name).toFile();
	}

	static String xpath(File xmlFile, String expression) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(expression,
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xmlFile));
	}

	static BuildSDFCMetadata describeTask(String workingPath, String metaFile) {
		BuildSDFCMetadata task = new BuildSDFCMetadata();
		task.setSFDCMetaWorkingPath(workingPath);
		task.setSFDCMetaOutFilePath(metaFile);
		task.setUsername("admin@src.example");
		task.setPassword("secret");
		task.setEnv("src");
		task.setServerurl(ORG_SRC);
		return task;
	}
}
