package p2.fixup;

import java.util.Objects;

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
	public boolean equalsByName(BundleInfo other) {
		return Objects.equals(name, other.name);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof BundleInfo)) {
			return false;
		}
		BundleInfo other = (BundleInfo) obj;
		return equalsByName(other) && Objects.equals(version, other.version);
	}

}
