/*
 * Describes the source org into SDFCMetadata.xml in a fresh working folder, then builds
 * package.xml from that file with BuildPackageXMLFromMeta and checks the members written for each
 * type. The describe step has to come first, because the metadata file it writes is the input the
 * package task reads.
 */
package com.weldarex.ant.SDFC;

import static com.weldarex.ant.SDFC.TaskTestSupport.*;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class BuildPackageXMLFromMetaTest {

	@Test
	public void namesTheOrgsMembersOfEachTypeInTheSDFCMetadataFile() throws Exception {
		File work = newWorkingPath("packageXMLFromMeta");
		File metaFile = new File(work, "SDFCMetadata.xml");
		describeTask(work.getPath(), metaFile.getPath()).execute();

		File packageXML = new File(work, "package.xml");
		BuildPackageXMLFromMeta task = new BuildPackageXMLFromMeta();
		task.setSFDCMetaWorkingPath(work.getPath());
		task.setSFDCMetaInFilePath(metaFile.getPath());
		task.setPackageXMLOutFilePath(packageXML.getPath());
		task.setUsername("admin@src.example");
		task.setPassword("secret");
		task.setEnv("src");
		task.setServerurl(ORG_SRC);
		task.execute();

		// Each type lists the org's members by name, not a wildcard, and in document order.
		// EmailTemplate also gets an entry for its folder: Sales, then Sales/Welcome.
		assertEquals(Arrays.asList("Greeter", "Hello"), members(packageXML, "ApexClass"));
		assertEquals(Arrays.asList("Account"), members(packageXML, "CustomObject"));
		assertEquals(Arrays.asList("Sales", "Sales/Welcome"), members(packageXML, "EmailTemplate"));
	}
}
