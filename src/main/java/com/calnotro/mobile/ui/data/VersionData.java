package com.calnotro.mobile.ui.data;

/**
 * Orders versions by a packed integer built from "major.minor.build".
 */
public class VersionData implements Comparable<VersionData> {

	private String mVersion;
	private int mValue;

	public VersionData(String version) {

		mVersion = version;

		// Result ignored. A string without exactly three parts keeps mValue at 0 and sorts below
		// every valid version.
		if (!parse(version)) {

		}
	}

	@Override
	public int compareTo(VersionData another) {

		// Negative, zero or positive as this packed value is below, equal to or above the other.
		return getValue() - another.getValue();
	}

	// Packs "major.minor.build" into a single comparable int
	private boolean parse(String version) {

		boolean ret = false;

		String[] blocks = version.split("\\.");

		if (blocks.length == 3) {

			// A part that is not an integer makes Integer.valueOf throw NumberFormatException out
			// of the constructor.
			int major = Integer.valueOf(blocks[0]);
			int minor = Integer.valueOf(blocks[1]);
			int build = Integer.valueOf(blocks[2]);

			if (major >= 0 && minor >= 0 && build >= 0) {

				// Example: "1.2.3" gives 65536 + 512 + 3 = 66051.
				mValue = (major << 16) + (minor << 8) + build;

				ret = true;
			}
		}

		return ret;
	}

	public int getValue() {

		return mValue;
	}

	public String getVersion() {

		return mVersion;
	}
}
