package de.melvinia.plugin.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class EncryptionTest {

	@Test
	void roundTripsAndIsStableUnderOneKey() {
		String encrypted = Encryption.encrypt("s3cret äö", "hash-1");
		assertNotEquals("s3cret äö", encrypted);
		assertEquals("s3cret äö", Encryption.decrypt(encrypted, "hash-1"));
		// callers compare a freshly encrypted password with the stored one
		assertEquals(encrypted, Encryption.encrypt("s3cret äö", "hash-1"));
		assertNotEquals(encrypted, Encryption.encrypt("s3cret äö", "hash-2"));
	}

	@Test
	void wrongKeyFails() {
		String encrypted = Encryption.encrypt("s3cret", "hash-1");
		assertThrows(IllegalArgumentException.class, () -> Encryption.decrypt(encrypted, "hash-2"));
	}
}
