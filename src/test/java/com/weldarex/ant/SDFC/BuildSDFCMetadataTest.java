/*
 * Checks that BuildSDFCMetadata writes the org's metadata types into an XML file, and that it
 * checks its working path. The second test expects a BuildException whose message names the
 * attribute.
 */
package com.weldarex.ant.SDFC;

import static com.weldarex.ant.SDFC.TaskTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.junit.Test;

public class BuildSDFCMetadataTest {

	@Test
	public void describesTheOrgsMetadataTypesIntoTheSDFCMetadataFile() throws Exception {
		File work = newWorkingPath("describe");
		File metaFile = new File(work, "SDFCMetadata.xml");
		describeTask(work.getPath(), metaFile.getPath()).execute();

		// Each field is found through the Component whose XMLName matches, so the order of types
		// in the file does not matter.
		assertEquals("classes", xpath(metaFile, "//Component[XMLName='ApexClass']/DirName"));
		assertEquals("cls", xpath(metaFile, "//Component[XMLName='ApexClass']/Suffix"));
		assertEquals("true", xpath(metaFile, "//Component[XMLName='ApexClass']/HasMetaFile"));
		assertEquals("true", xpath(metaFile, "//Component[XMLName='EmailTemplate']/InFolder"));
	}

	@Test
	public void refusesAWorkingPathThatIsNotADirectory() throws Exception {
		try {
			// The tests run in the project root, where pom.xml exists as a file but not as a
			// directory.
			describeTask("pom.xml", newWorkingPath("describe") + "/SDFCMetadata.xml").execute();
			fail("a file as the working path was taken");
		} catch (BuildException e) {
			// The message is passed as the assert's text, so a different error shows up in the
			// failure report.
			assertTrue(e.getMessage(), e.getMessage().contains("[SFDCMetaWorkingPath ]"));
		}
	}
}
