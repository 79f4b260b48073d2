/*
 * Tests for FixupP2Profiles on a temporary install folder. setUp creates the boot profile registry
 * directory before each test, and profile() writes a small profile whose one property has the
 * given value. The tests check that only the newest profile file is kept, that STRICT becomes
 * OPTIONAL in bootstrap blocks, and that files stay untouched when there is nothing to change or a
 * name is not numeric.
 */
package p2.fixup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FixupP2ProfilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File install;
	File profileDir;

	/**
	 * In profile() and in the hand-written file, the value line sits three lines below this
	 * marker.
	 */
	static final String BOOTSTRAP = "  <iuProperties id='bootstrap' version='1.0.0'>";

	@Before
	public void setUp() {
		install = tmp.getRoot();
		profileDir = new File(install, "p2/org.eclipse.equinox.p2.engine/profileRegistry/bootProfile.profile");
		profileDir.mkdirs();
	}

	File profile(String name, String value) throws Exception {
		File file = new File(profileDir, name);
		// The empty line is there so the rewrite can be seen to remove it.
		Files.write(file.toPath(), Arrays.asList("<profile>", BOOTSTRAP, "    <properties size='1'>", "", "      <property name='x' value='" + value + "'/>", "    </properties>", "</profile>"));
		return file;
	}

	@Test
	public void keepsNumericallyNewestProfileAndMakesItOptional() throws Exception {
		// Numeric order picks 10, whereas string order would pick 9, so this checks that names are
		// compared as numbers.
		profile("9.profile", "STRICT");
		File newest = profile("10.profile", "STRICT");
		profile("2.profile", "STRICT");

		new FixupP2Profiles(install).fixup();

		assertEquals(Arrays.asList("10.profile"), Arrays.asList(profileDir.list()));
		/* the empty line is dropped */
		assertEquals(Arrays.asList("<profile>", BOOTSTRAP, "    <properties size='1'>", "      <property name='x' value='OPTIONAL'/>", "    </properties>", "</profile>"),
			Files.readAllLines(newest.toPath()));
	}

	@Test
	public void blockWithoutStrictLeavesProfileAsItWas() throws Exception {
		File file = profile("5.profile", "OPTIONAL");
		byte[] before = Files.readAllBytes(file.toPath());

		new FixupP2Profiles(install).fixup();

		assertEquals(new String(before), new String(Files.readAllBytes(file.toPath())));
		// When nothing changes, no ".fixup" work file stays behind.
		assertFalse(new File(profileDir, "5.profile.fixup").exists());
	}

	@Test
	public void blockWithoutStrictAfterAFixedOneIsCopiedUnchanged() throws Exception {
		File file = new File(profileDir, "3.profile");
		// The file has two bootstrap blocks, and only the first has STRICT.
		Files.write(file.toPath(), Arrays.asList(BOOTSTRAP, "a", "b", "value='STRICT'", BOOTSTRAP, "a", "b", "value='OPTIONAL'", "</profile>"));

		new FixupP2Profiles(install).fixup();

		assertEquals(Arrays.asList(BOOTSTRAP, "a", "b", "value='OPTIONAL'", BOOTSTRAP, "a", "b", "value='OPTIONAL'", "</profile>"), Files.readAllLines(file.toPath()));
	}

	@Test
	public void emptyProfileDirectoryIsLeftAlone() throws Exception {
		new FixupP2Profiles(install).fixup();

		// With no profiles, fixup neither fails nor creates anything.
		assertEquals(0, profileDir.list().length);
	}

	@Test
	public void nonNumericProfileNameEndsFixupWithNothingRewritten() throws Exception {
		File numeric = profile("1.profile", "STRICT");
		// A name that is not a number stops fixup, so both files keep their bytes and neither is
		// deleted.
		File other = profile("latest.profile", "STRICT");
		byte[] before = Files.readAllBytes(numeric.toPath());

		new FixupP2Profiles(install).fixup();

		assertEquals(new String(before), new String(Files.readAllBytes(numeric.toPath())));
		assertEquals(new String(before), new String(Files.readAllBytes(other.toPath())));
	}

}
