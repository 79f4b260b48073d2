/*
 * Keeps only the boot profile file whose name parses to the largest number, deleting the others,
 * then rewrites that file. In each bootstrap iuProperties block, STRICT becomes OPTIONAL on the
 * third line after the opening tag when it holds value='STRICT'. Output goes to a .fixup file that
 * replaces the profile only if a change was made and no error occurred.
 */
package p2.fixup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class FixupP2Profiles {

	File installLocation;
	/** number of lines after which the writer is flushed */
	private int numLines = 512;
	
	public FixupP2Profiles(File installLocation) {
		this.installLocation = installLocation;		
	}

	public void fixup() {
		File bootProfileDir = new File(installLocation, "p2/org.eclipse.equinox.p2.engine/profileRegistry/bootProfile.profile");
		if (!bootProfileDir.exists())
			return;

		File[] bootProfiles = bootProfileDir.listFiles();
		File latestProfile = null;

		for (int i=0; i<bootProfiles.length; i++) {

			if (bootProfiles[i].isFile() && bootProfiles[i].getName().endsWith(".profile")) {
				if (latestProfile == null) {
					latestProfile = bootProfiles[i];
				} else {
					try {
						// Stripping the suffix turns 1200.profile into 1200, so against
						// 1300.profile the first is deleted; on a tie the later file is deleted,
						// and a name that does not parse ends the fixup.
						long latest = Long.parseLong(latestProfile.getName().substring(0, latestProfile.getName().length()-".profile".length()));
						long current = Long.parseLong(bootProfiles[i].getName().substring(0, bootProfiles[i].getName().length()-".profile".length()));
						if (latest < current) {
							latestProfile.delete();
							latestProfile = bootProfiles[i];
						} else {
							bootProfiles[i].delete();
						}
					} catch(Throwable t) {
						//best effort
						return;
					}

					
				}
			}
		}
		if (latestProfile != null)
			fixup(latestProfile);

	}

	private void fixup(File bootProfile) {

		File tmpProfile = new File(bootProfile.getAbsolutePath() + ".fixup");
		BufferedReader bootProfileReader = null;
		PrintWriter bootProfileWriter = null;

		boolean fixupOccured = false;

		try {
			bootProfileReader = new BufferedReader(new InputStreamReader(new FileInputStream(bootProfile), "utf-8"));
			bootProfileWriter = new PrintWriter(tmpProfile, "utf-8");

			String line = null;
			// String.matches needs the whole line to match, so it must contain this exact opening
			// text and end with >.
			String matchBootstrap = "(.*)(<iuProperties id='bootstrap' version='1.0.0')(.*)>";
			while ((line = bootProfileReader.readLine()) != null) {
				if (line.matches(matchBootstrap)) {
					writeLine(bootProfileWriter,line);
					writeLine(bootProfileWriter,bootProfileReader.readLine());
					writeLine(bootProfileWriter,bootProfileReader.readLine());
					line = bootProfileReader.readLine();
					// A bootstrap block without value='STRICT' is copied unchanged.
					if (line == null || !line.matches("(.*)(value='STRICT')(.*)")) {
						writeLine(bootProfileWriter,line);
						continue;
					}
					fixupOccured = true;
					// replaceAll rewrites every STRICT on the line, not just the one in the value
					// attribute.
					line = line.replaceAll("STRICT", "OPTIONAL");
				}
				writeLine(bootProfileWriter,line);
			}
		} catch(Throwable t) {
			// Clearing fixupOccured makes the temporary file be deleted and the profile kept as it
			// was.
			try {
				fixupOccured = false;
				bootProfileReader.close();
				bootProfileReader = null;
				bootProfileWriter.flush();
				bootProfileWriter.close();
				bootProfileWriter = null;
			} catch(Throwable t1) {
				//best effort
				fixupOccured = false;
			}
		} finally {
			try {
				bootProfileReader.close();
				bootProfileReader = null;
				bootProfileWriter.flush();
				bootProfileWriter.close();
				bootProfileWriter = null;
			} catch(Throwable t) {
				//best effort
				fixupOccured = false;
			}
		}

		if (fixupOccured) {
			if (bootProfile.delete()) {
				tmpProfile.renameTo(bootProfile);
			}
		} else {
			tmpProfile.delete();
		}
	}
	
	/**
	 * Null and empty lines are never written, so blank lines are dropped. numLines counts down
	 * from 512, and the write after it reaches zero flushes, once every 513 lines.
	 */
	private void writeLine(PrintWriter writer, String newline) {
		if (newline == null || newline.length() == 0) {
			return;
		}
		writer.append(newline);
		writer.append(System.getProperty("line.separator"));

		/* flush periodically */
		if (numLines == 0) {
			writer.flush();
			numLines = 512;
		} else {
			numLines--;
		}
	}

}
