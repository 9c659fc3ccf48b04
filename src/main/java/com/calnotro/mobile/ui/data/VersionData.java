package com.calnotro.mobile.ui.data;

/**
 * Orders versions by the parts of "major.minor.build", compared in turn.
 */
public class VersionData implements Comparable<VersionData> {

	private String mVersion;
	private int mValue;
	private int mMajor;
	private int mMinor;
	private int mBuild;

	public VersionData(String version) {

		mVersion = version;

		// Result ignored. A string without exactly three parts keeps mValue at 0 and sorts below
		// every valid version.
		if (!parse(version)) {

		}
	}

	@Override
	public int compareTo(VersionData another) {

		// Negative, zero or positive as this version is below, equal to or above the other.
		if (mMajor != another.mMajor) {
			return mMajor - another.mMajor;
		}
		if (mMinor != another.mMinor) {
			return mMinor - another.mMinor;
		}
		return mBuild - another.mBuild;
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
				mMajor = major;
				mMinor = minor;
				mBuild = build;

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
