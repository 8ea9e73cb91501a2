/*
 * Runs CompareEnvironments end to end, and also tests helpers it relies on directly. The first
 * test compares the source org with the destination org. It checks the counts and the missing
 * component in compare2.xml, then the package folder built from the differences: package.xml plus
 * each packaged file with its -meta.xml. The other tests give SDFCHelper conversions hand-written
 * "key: value" lines, match paths to types through CompareDifference, and expect extraction from
 * an unreadable zip to throw.
 */
package com.weldarex.ant.SDFC;

import static com.weldarex.ant.SDFC.TaskTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class CompareEnvironmentsTest {

	@Test
	public void packagesWhatTheSourceOrgAddsAndChanges() throws Exception {
		File work = newWorkingPath("compare");
		CompareEnvironments task = new CompareEnvironments();
		task.setSFDCMetaWorkingPath(work.getPath());
		task.setVersion("58.0");
		task.setUsernameSRC("admin@src.example");
		task.setPasswordSRC("secret");
		task.setServerurlSRC(ORG_SRC);
		task.setEnvSRC("src");
		task.setUsernameDST("admin@dst.example");
		task.setPasswordDST("secret");
		task.setServerurlDST(ORG_DST);
		task.setEnvDST("dst");
		task.execute();

		File compare = new File(work, "compare2.xml");
		assertEquals("2", xpath(compare, "/differences/counts/addedcount"));
		assertEquals("1", xpath(compare, "/differences/counts/changedcount"));
		// Legacy is reported only as missing. The three members below match the two added and one
		// changed components, so missing ones are not packaged.
		assertEquals("1", xpath(compare, "/differences/counts/missingcount"));
		assertEquals("Legacy", xpath(compare, "/differences/missing/component/name"));

		File packageXML = new File(work, "package/package.xml");
		assertEquals("58.0", xpath(packageXML, "/Package/version"));
		assertEquals(Arrays.asList("Greeter"), members(packageXML, "ApexClass"));
		assertEquals(Arrays.asList("Account"), members(packageXML, "CustomObject"));
		assertEquals(Arrays.asList("Sales/Welcome"), members(packageXML, "EmailTemplate"));
		assertTrue(new File(work, "package/classes/Greeter.cls").isFile());
		assertTrue(new File(work, "package/classes/Greeter.cls-meta.xml").isFile());
	}

	@Test
	public void differencesAreMatchedToTheirMetadataType() {
		// The describe lines mirror the task's output. The literal text null for Suffix must come
		// back as a Java null.
		ArrayList<SDFCMetadataDescribeComponent> types = SDFCHelper.convertToDescribeComponentList(new ArrayList<String>(Arrays.asList(
				"XMLName: Document", "DirName: documents", "Suffix: null", "HasMetaFile: true", "InFolder: true", "ChildObjects: *")));
		assertNull(types.get(0).Suffix);

		CompareDifference differences = new CompareDifference();
		// The first path segment is matched against DirName, and the rest becomes the name. With
		// no suffix to strip, documents/Shared/logo.png gives Document and Shared/logo.png, and a
		// bare folder gives Shared.
		CompareDifference.CompareElement logo = differences.parseFullPathGetMeta("documents/Shared/logo.png", types);
		assertEquals("Document", logo.XMLName);
		assertEquals("Shared/logo.png", logo.name);
		assertEquals("Shared", differences.parseFullPathGetMeta("documents/Shared", types).name);
		// No given type has DirName labels, so null is returned rather than an exception.
		assertNull(differences.parseFullPathGetMeta("labels/CustomLabels.labels", types));
	}

	@Test(expected = Exception.class)
	public void aZipThatCannotBeReadFailsTheExtraction() throws Exception {
		File work = newWorkingPath("extract");
		// src.zip is never created in the fresh folder, so reading it fails and any Exception
		// passes the test.
		new CompareEnvironments().ExtractFileFromZipToLocation(new File(work, "src.zip").getPath(), "classes/Greeter.cls", work.getPath());
	}

	@Test
	public void listedFullNameIsSplitFromTheIdAtTheLastSlash() {
		ArrayList<SDFCMetadataListComponent> items = SDFCHelper.convertToListComponentList(new ArrayList<String>(Arrays.asList(
				"FileName: email/Sales/Welcome.email", "FullName/Id: Sales/Welcome/00X000000000001",
				"Manageable State: unmanaged", "Namespace Prefix: ",
				"Created By (Name/ID): admin/005000000000001", "Last Modified By (Name/ID): admin/005000000000001")));
		// FullName/Id is split at its last slash, so the folder stays in the name:
		// Sales/Welcome/00X000000000001 gives Sales/Welcome and 00X000000000001.
		assertEquals("Sales/Welcome", items.get(0).FullName);
		assertEquals("00X000000000001", items.get(0).Id);
	}
}
