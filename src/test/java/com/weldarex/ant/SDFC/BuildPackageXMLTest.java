/*
 * Runs BuildPackageXML against the source org without a metadata file, then reads the written
 * package.xml back. It checks that the version set on the task is copied into the file and which
 * members each type gets.
 */
package com.weldarex.ant.SDFC;

import static com.weldarex.ant.SDFC.TaskTestSupport.*;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class BuildPackageXMLTest {

	@Test
	public void writesAPackageXMLForTheWholeOrg() throws Exception {
		File work = newWorkingPath("packageXML");
		File packageXML = new File(work, "package.xml");
		BuildPackageXML task = new BuildPackageXML();
		task.setSFDCMetaWorkingPath(work.getPath());
		task.setPackageXMLOutFilePath(packageXML.getPath());
		task.setVersion("58.0");
		task.setUsername("admin@src.example");
		task.setPassword("secret");
		task.setEnv("src");
		task.setServerurl(ORG_SRC);
		task.execute();

		assertEquals("58.0", xpath(packageXML, "/Package/version"));
		// ApexClass and CustomObject each get a single wildcard member. EmailTemplate, an
		// in-folder type, instead names its folder and then each member.
		assertEquals(Arrays.asList("*"), members(packageXML, "ApexClass"));
		assertEquals(Arrays.asList("*"), members(packageXML, "CustomObject"));
		assertEquals(Arrays.asList("Sales", "Sales/Welcome"), members(packageXML, "EmailTemplate"));
	}
}
