/*
 * Checks that MobileVersion.compareTo orders version strings by their dot-separated parts,
 * compared as numbers.
 */
package com.calvivik.view.common;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server-version gates (auto-login and relogin need a server above 4.5, creating flows 4.0). */
@RunWith(RobolectricTestRunner.class)
public class MobileVersionTest {

	@Test
	public void comparesVersionsPartByPartAsNumbers() {
		// As text "4.10" sorts below "4.5", but as numbers 10 beats 5.
		assertTrue(new MobileVersion("4.10").compareTo("4.5") > 0);
		assertTrue(new MobileVersion("4.5.1").compareTo("4.5") > 0);
		assertTrue(new MobileVersion("4.5").compareTo("4.5") == 0);
		assertTrue(new MobileVersion("3.9.9").compareTo("4.0") < 0);
		// An empty version ranks below any real one.
		assertTrue(new MobileVersion("").compareTo("4.5") < 0);
	}
}
