package p2.fixup;

/**
 * One entry of a bundles info file: its name and version, either of which may be null.
 */
public class BundleInfo {

	String name;
	String version;

	public BundleInfo(String name, String version) {
		this.name = name;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	/* null is equal to null */
	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public boolean equalsByName(BundleInfo other) {
		return same(name, other.name);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof BundleInfo)) {
			return false;
		}
		BundleInfo other = (BundleInfo) obj;
		return same(name, other.name) && same(version, other.version);
	}

}
