/*
 * Holds a three-part version number, parsed from a dotted string or given as integers, and
 * compares versions part by part or packs them into a single integer.
 */
package com.calvivik.view.common;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class MobileVersion {

	/**
	 * Radix for getVersionNo: each part occupies three decimal digits.
	 */
	private static int baseMod = 1000;

	private int majorVer = 0;
	private int minorVer = 0;
	private int revisionVer = 0;

	public MobileVersion() {
	}

	public MobileVersion(int majorVer, int minorVer, int revisionVer) {
		this.majorVer = majorVer;
		this.minorVer = minorVer;
		this.revisionVer = revisionVer;
	}

	public MobileVersion(String verString) {
		if (StringUtils.isNotBlank(verString)) {
			// StringUtils.split treats adjacent dots as one separator, so 1..3 gives major 1 and
			// minor 3. Parts that are not integers become 0, any part after the third is ignored,
			// and a blank string leaves 0.0.0.
			String[] verStrs = StringUtils.split(verString, '.');
			if (verStrs.length > 0)
				majorVer = NumberUtils.toInt(verStrs[0], 0);
			if (verStrs.length > 1)
				minorVer = NumberUtils.toInt(verStrs[1], 0);
			if (verStrs.length > 2)
				revisionVer = NumberUtils.toInt(verStrs[2], 0);
		}
	}

	public int getMajorVer() {
		return majorVer;
	}

	public void setMajorVer(int majorVer) {
		this.majorVer = majorVer;
	}

	public int getMinorVer() {
		return minorVer;
	}

	public void setMinorVer(int minorVer) {
		this.minorVer = minorVer;
	}

	public int getRevisionVer() {
		return revisionVer;
	}

	public void setRevisionVer(int revisionVer) {
		this.revisionVer = revisionVer;
	}

	public static MobileVersion valueOf(String verStr) {
		return new MobileVersion(verStr);
	}

	@Override
	public String toString() {
		return this.majorVer + "." + this.minorVer + "." + this.revisionVer;
	}

	public int getVersionNo() {
		// Each part is reduced modulo 1000, so 2.5.13 becomes (2*1000+5)*1000+13 = 2005013, while
		// a minor of 1005 packs the same as 5.
		return ((majorVer % baseMod) * baseMod + (minorVer % baseMod))
				* baseMod + (revisionVer % baseMod);
	}

	public int compareTo(MobileVersion anotherVersion) {
		// Returns a difference whose sign gives the order: 1.2.0 against 1.10.0 returns 2-10 = -8,
		// so 1.2 sorts before 1.10.
		if (this.majorVer != anotherVersion.majorVer) {
			return this.majorVer - anotherVersion.majorVer;
		} else if (this.minorVer != anotherVersion.minorVer) {
			return this.minorVer - anotherVersion.minorVer;
		} else {
			return this.revisionVer - anotherVersion.revisionVer;
		}
	}

	public int compareTo(String anotherVersionString) {
		return this.compareTo(new MobileVersion(anotherVersionString));
	}

}
