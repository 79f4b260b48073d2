/*
 * fixup reads both files into lists of name/version entries with readBundlesInfo and collects
 * every existing entry for which some new entry reports equalsByName. It then takes back out of
 * that drop list any existing entry with one fixed bundle name whose version begins with 1.0.0.
 * writeBundlesInfo streams the existing file into a sibling file ending in .new, skipping entries
 * equal to one in the drop list, and appends the newer file's lines. It then swaps the .new file
 * in place of the existing one.
 */
package p2.fixup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Merges a bundles info file with a newer one: existing entries that share a name with a new entry
 * are removed, except a plan verifier 1.0.0 entry, and every entry of the newer file is appended.
 */
public class FixupBundlesInfo {

	/**
	 * Rewritten in place by writeBundlesInfo; newBundlesInfoFile is only read.
	 */
	File existingBundlesInfoFile;
	File newBundlesInfoFile;

	public FixupBundlesInfo (File existingBundlesInfoFile, File newBundlesInfoFile) {
		this.existingBundlesInfoFile = existingBundlesInfoFile;
		this.newBundlesInfoFile = newBundlesInfoFile;
	}

	public void fixup() throws IOException {
		// Either file may be null or absent, in which case nothing is read or written and the
		// existing file is left as it is.
		if (existingBundlesInfoFile == null || !existingBundlesInfoFile.exists() ||
			newBundlesInfoFile == null || !newBundlesInfoFile.exists()) {
			return;
		}

		List /* <BundleInfo> */ existingBundles = readBundlesInfo(existingBundlesInfoFile);
		List /* <BundleInfo> */ newBundles = readBundlesInfo(newBundlesInfoFile);
		List /* <BundleInfo> */ bundlesToDrop = new ArrayList /* <BundleInfo> */();
		// Each new entry is compared against every existing one, so an existing entry matched by
		// two new entries lands in bundlesToDrop twice.
		for (Iterator newBundleItr = newBundles.iterator(); newBundleItr.hasNext();) {
			BundleInfo newBundle = (BundleInfo) newBundleItr.next();
			for (Iterator bundleItr = existingBundles.iterator(); bundleItr.hasNext();) {
				BundleInfo bundle = (BundleInfo) bundleItr.next();
				if (newBundle.equalsByName(bundle)) {
					bundlesToDrop.add(bundle);
				}
			}
		}

		/* PlanVerifier info must be retained */
		for (Iterator bundleItr = existingBundles.iterator(); bundleItr.hasNext();) {
			BundleInfo bundle = (BundleInfo) bundleItr.next();
			if (bundle.getName().equals("com.ibm.cic.planverifier") && bundle.getVersion().startsWith("1.0.0")) {
				// removeAll with a singleton list removes every element equal to bundle, which
				// also clears the duplicates the loop above can add.
				bundlesToDrop.removeAll(Collections.singletonList(bundle));
			}
		}

		writeBundlesInfo(existingBundlesInfoFile, newBundlesInfoFile, bundlesToDrop);
	}

	/**
	 * Keeps only the first two comma-separated fields of each line: a,1.0,plugins/a.jar gives name
	 * a and version 1.0, ,1.0,x gives a null name, and a,,x gives a null version. The tokenizer
	 * returns the commas as tokens, so a line also needs a comma after the version, or nextToken
	 * throws NoSuchElementException.
	 */
	public static List readBundlesInfo(File file) throws IOException {

		List /* <BundleInfo> */ bundles = new ArrayList /* <BundleInfo> */();
		BufferedReader bundlesInfoReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

		try {
			String line = null;
			while ((line = bundlesInfoReader.readLine()) != null) {
				// The comment check runs before trim, so a line with spaces before the hash is
				// parsed as an entry.
				if (line.startsWith("#")) { //$NON-NLS-1$
					continue;
				}

				line = line.trim();
				if (line.length() == 0) {
					continue;
				}

				StringTokenizer st = new StringTokenizer(line, ",", true); //$NON-NLS-1$
				String name = st.nextToken();
				String version = null;
				if (name.equals(",")) { //$NON-NLS-1$
					name = null;
				} else {
					st.nextToken(); /* ignore , */
				}

				version = st.nextToken();
				if (version.equals(",")) { //$NON-NLS-1$
					version = null;
				} else {
					st.nextToken(); /* ignore , */
				}

				bundles.add(new BundleInfo(name, version));
			}
		} finally {
			try {
				bundlesInfoReader.close();
			} catch(IOException e) {
				//best effort
			}
		}

		return bundles;
	}

	/**
	 * Comment and blank lines of both inputs are not carried into the result, and every copied
	 * line is written trimmed.
	 */
	public void writeBundlesInfo(File fileToBeInfused, File diffContribution, List bundlesToDrop) throws IOException {

		BufferedReader bundlesInfoReader = new BufferedReader(new InputStreamReader(new FileInputStream(fileToBeInfused)));
		PrintWriter bundlesInfoWriter = new PrintWriter(new BufferedWriter(new FileWriter(fileToBeInfused.getAbsolutePath() + ".new"))); //$NON-NLS-1$

		try {
			String line = null;
			while ((line = bundlesInfoReader.readLine()) != null) {
				if (line.startsWith("#")) { //$NON-NLS-1$
					continue;
				}

				line = line.trim();
				if (line.length() == 0) {
					continue;
				}

				StringTokenizer st = new StringTokenizer(line, ",", true); //$NON-NLS-1$
				String name = st.nextToken();
				String version = null;
				if (name.equals(",")) { //$NON-NLS-1$
					name = null;
				} else {
					st.nextToken(); /* ignore , */
				}

				version = st.nextToken();
				if (version.equals(",")) { //$NON-NLS-1$
					version = null;
				} else {
					st.nextToken(); /* ignore , */
				}

				BundleInfo bundle = new BundleInfo(name, version);
				boolean keep = true;
				// The loop does not stop at the first match; one equal entry in bundlesToDrop is
				// enough to skip the line.
				for (Iterator bundleItr = bundlesToDrop.iterator(); bundleItr.hasNext();) {
					BundleInfo bundleToDrop = (BundleInfo) bundleItr.next();
					if (bundleToDrop.equals(bundle)) {
						keep = false;
					}
				}
				if (keep) {
					bundlesInfoWriter.append(line);
					bundlesInfoWriter.append(System.getProperty("line.separator")); //$NON-NLS-1$
				}
			}
		} finally {
			try {
				bundlesInfoReader.close();
				bundlesInfoReader = null;
			} catch(IOException e) {
				//best effort
			}
		}

		// Every entry line of diffContribution is appended after the kept lines, whatever
		// bundlesToDrop holds.
		BufferedReader diffReader = new BufferedReader(new InputStreamReader(new FileInputStream(diffContribution)));
		try {
			String line = null;
			while ((line = diffReader.readLine()) != null) {
				if (line.startsWith("#")) { //$NON-NLS-1$
					continue;
				}

				line = line.trim();
				if (line.length() == 0) {
					continue;
				}

				StringTokenizer st = new StringTokenizer(line, ",", true); //$NON-NLS-1$
				String name = st.nextToken();
				if (name.equals(",")) { //$NON-NLS-1$
					name = null;
				} else {
					st.nextToken(); /* ignore , */
				}

				String version = st.nextToken();
				if (version.equals(",")) { //$NON-NLS-1$
					version = null;
				} else {
					st.nextToken(); /* ignore , */
				}

				bundlesInfoWriter.append(line);
				bundlesInfoWriter.append(System.getProperty("line.separator")); //$NON-NLS-1$
			}
		} finally {
			try {
				diffReader.close();
				diffReader = null;
				bundlesInfoWriter.flush();
				bundlesInfoWriter.close();
				bundlesInfoWriter = null;
			} catch(IOException e) {
				//best effort
			}
			// The original is replaced only if delete succeeds; otherwise it stays and the .new
			// file is left beside it.
			if (fileToBeInfused.delete()) {
				new File(fileToBeInfused.getAbsolutePath() + ".new").renameTo(fileToBeInfused);
			}
		}
	}

}
