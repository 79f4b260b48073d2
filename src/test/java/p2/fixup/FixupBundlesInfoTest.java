/*
 * Tests for FixupBundlesInfo that work on real files in a temporary folder. Each test writes its
 * input lines with file(), runs fixup or a read or write method, and then compares the lines on
 * disk or the returned entries.
 */
package p2.fixup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FixupBundlesInfoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File file(String name, String... lines) throws Exception {
		File file = tmp.newFile(name);
		Files.write(file.toPath(), Arrays.asList(lines));
		return file;
	}

	@Test
	public void fixupMergesNewerIntoExisting() throws Exception {
		// The existing file holds two "a" entries, one "b" and the planverifier entry; the newer
		// file holds a 2.0 and c 1.0.
		File existing = file("existing.info", "#version=1", "a,1.0,plugins/a_1.0.jar,4,false", "b,1.0,plugins/b_1.0.jar,4,false",
			"a,1.1,plugins/a_1.1.jar,4,false", "com.ibm.cic.planverifier,1.0.0.v1,plugins/p.jar,4,false");
		File newer = file("newer.info", "a,2.0,plugins/a_2.0.jar,4,false", "c,1.0,plugins/c_1.0.jar,4,false");

		// The expected result drops both old "a" lines and the "#version=1" header, keeps b and
		// planverifier in their order, then appends the newer lines.
		new FixupBundlesInfo(existing, newer).fixup();

		/* every entry named like a newer one goes; planverifier 1.0.0 is retained */
		assertEquals(Arrays.asList("b,1.0,plugins/b_1.0.jar,4,false", "com.ibm.cic.planverifier,1.0.0.v1,plugins/p.jar,4,false", "a,2.0,plugins/a_2.0.jar,4,false", "c,1.0,plugins/c_1.0.jar,4,false"),
			Files.readAllLines(existing.toPath()));
		// No ".new" work file may be left beside the existing file once fixup returns.
		assertFalse(new File(existing.getPath() + ".new").exists());
	}

	@Test
	public void fixupWithMissingNewerFileLeavesExistingUntouched() throws Exception {
		File existing = file("existing.info", "#version=1", "a,1.0,plugins/a_1.0.jar,4,false");

		// The newer path names a file that is never created.
		new FixupBundlesInfo(existing, new File(tmp.getRoot(), "missing.info")).fixup();

		assertEquals(Arrays.asList("#version=1", "a,1.0,plugins/a_1.0.jar,4,false"), Files.readAllLines(existing.toPath()));
	}

	@Test
	public void readBundlesInfoSkipsCommentsAndBlanksAndNullsEmptyFields() throws Exception {
		// Blank, whitespace-only and "#" lines give no entries, and an empty first or second field
		// becomes a null name or version.
		File info = file("bundles.info", "#version=1", "", "a,1.0,plugins/a.jar,4,false", "  ", ",2.0,x", "b,,x");

		List bundles = FixupBundlesInfo.readBundlesInfo(info);

		assertEquals(Arrays.asList(new BundleInfo("a", "1.0"), new BundleInfo(null, "2.0"), new BundleInfo("b", null)), bundles);
	}

	@Test
	public void writeBundlesInfoDropsOnlyEntriesEqualInNameAndVersion() throws Exception {
		File info = file("bundles.info", "#version=1", "a,1.0,plugins/a_1.0.jar,4,false", "a,1.1,plugins/a_1.1.jar,4,false", "b,1.0,plugins/b.jar,4,false");
		File diff = file("diff.info", "#version=1", "  c,3.0,plugins/c.jar,4,false  ");

		// Nulls are passed to the constructor because this test gives writeBundlesInfo its own
		// files.
		new FixupBundlesInfo(null, null).writeBundlesInfo(info, diff, Arrays.asList(new BundleInfo("a", "1.0"), new BundleInfo("b", "2.0")));

		// a 1.0 goes because both name and version match; a 1.1 and b 1.0 stay because their
		// versions differ. The diff line arrives trimmed, without its header.
		assertEquals(Arrays.asList("a,1.1,plugins/a_1.1.jar,4,false", "b,1.0,plugins/b.jar,4,false", "c,3.0,plugins/c.jar,4,false"),
			Files.readAllLines(info.toPath()));
	}

}
