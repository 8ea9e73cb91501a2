package com.weldarex.ant.SDFC;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;

/*
 * What the task tests share: the sample orgs of the Salesforce stand-in, a fresh working folder
 * under target/, and XPath over a written XML file. The tests run in the project's root, where build.xml is.
 */
class TaskTestSupport {

	/**
	 * These are passed as serverurl. They are file: paths relative to the project root, so the
	 * tests must run there.
	 */
	static final String ORG_SRC = "file:stubs/orgs/src";
	static final String ORG_DST = "file:stubs/orgs/dst";

	static File newWorkingPath(String name) throws Exception {
		// The name is only a prefix and a random suffix is added, so every test gets its own
		// folder. target/ must already exist, or this throws.
		return Files.createTempDirectory(Paths.get("target"), name).toFile();
	}

	static String xpath(File xmlFile, String expression) throws Exception {
		// This returns the text of the first match, or "" when nothing matches.
		return XPathFactory.newInstance().newXPath().evaluate(expression,
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xmlFile));
	}

	static List<String> members(File packageXML, String type) throws Exception {
		// type is placed inside single quotes, so it must not contain one.
		NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate("//types[name='" + type + "']/members",
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(packageXML), XPathConstants.NODESET);
		List<String> members = new ArrayList<String>();
		for (int i = 0; i < nodes.getLength(); i++) {
			members.add(nodes.item(i).getTextContent());
		}
		return members;
	}

	/**
	 * The task is returned without being executed, so a test can set a bad path and check the
	 * failure.
	 */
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
