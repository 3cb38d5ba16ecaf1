package com.calvivik.view.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The digests and the cipher the login rests on: the remembered password (EmobileSK), the
 * signature check of the launcher (upper-case MD5 hex) and the signed token request (SHA-1 hex).
 */
@RunWith(RobolectricTestRunner.class)
public class CredentialDigestTest {

	@Test
	public void rememberedPasswordDecryptsOnlyWithItsKey() {
		String stored = EmobileSK.encryptEmobileSK("key-one", "alice1");
		assertFalse(stored.contains("alice1"));
		assertEquals("alice1", EmobileSK.decryptEmobileSK("key-one", stored));
		try {
			String other = EmobileSK.decryptEmobileSK("key-two", stored);
			assertFalse("alice1".equals(other));
		} catch (IllegalStateException expected) {
			// a wrong key mostly fails the padding check
		}
		try {
			EmobileSK.decryptEmobileSK("key-one", "not-a-stored-password");
			fail("garbage must not decrypt");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void digestsAreTheStandardHexForms() {
		assertEquals("900150983CD24FB0D6963F7D28E17F72", new MD5().getMD5ofStr("abc"));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", DigestUtils.shaHex("abc"));
	}
}
