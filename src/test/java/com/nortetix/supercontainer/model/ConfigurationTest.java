/*
 * Checks _isValidAuth with a SHA hash built by Configuration.encrypt, a plain password and an
 * optional username. Going by these cases, its arguments are the given name, the given password,
 * the set username, the plain password and the hash.
 */
package com.nortetix.supercontainer.model;

import java.util.Base64;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ConfigurationTest {
	@Test
	void loginRulesWithPasswordHashPlainPasswordAndUsername() throws Exception {
		Configuration configuration = new Configuration();
		// The stored form is "{SHA}" followed by the Base64 of encrypt's bytes.
		String hash = "{SHA}" + Base64.getEncoder().encodeToString(Configuration.encrypt("secret"));
		assertTrue(configuration._isValidAuth("sam", "secret", "sam", null, hash));
		// The plain password here differs from the given one, yet the login passes because the
		// hash matches.
		assertTrue(configuration._isValidAuth("sam", "secret", "sam", "other", hash), "the hash decides before the plain password");
		assertFalse(configuration._isValidAuth("sam", "wrong", "sam", null, hash));
		assertFalse(configuration._isValidAuth("sam", null, "sam", null, hash));
		assertFalse(configuration._isValidAuth("tom", "secret", "sam", null, hash));
		// With no username and no hash set, the plain password alone decides.
		assertTrue(configuration._isValidAuth("anyone", "secret", null, "secret", null), "no username set: any name");
		assertFalse(configuration._isValidAuth("anyone", "nope", null, "secret", null));
	}
}
