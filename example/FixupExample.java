import java.io.File;
import java.util.Iterator;

import p2.fixup.BundleInfo;
import p2.fixup.FixupBundlesInfo;
import p2.fixup.FixupP2Profiles;

/**
 * A caller of the library, as an installer would be: fixes the boot profiles of an install folder,
 * merges a newer bundles info into an existing one, and prints the merged entries.
 * Usage: FixupExample <install folder> <existing bundles.info> <newer bundles.info>
 */
public class FixupExample {

	public static void main(String[] args) throws Exception {
		new FixupP2Profiles(new File(args[0])).fixup();
		File existing = new File(args[1]);
		new FixupBundlesInfo(existing, new File(args[2])).fixup();
		for (Iterator itr = FixupBundlesInfo.readBundlesInfo(existing).iterator(); itr.hasNext();) {
			BundleInfo bundle = (BundleInfo) itr.next();
			System.out.println(bundle.getName() + " " + bundle.getVersion()); //$NON-NLS-1$
		}
	}

}
