/*
 * encryptGlobal and decryptGlobal share one AES key, which getGlobalKey loads lazily and caches
 * for the life of the process. The key file path comes from the CRYPT_GLOBAL_KEY_FILE setting.
 * When no file exists, a fresh 256-bit key is generated and written through createKeyFile. The
 * file is then always read back, so every process ends up using whichever key was written first.
 */
package com.fennerix.security;

import com.fennerix.setting.ProgramSettings;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption with one process-wide ("global") AES key, kept in a key file that is created on first
 * use. Encrypted data is the 12-byte nonce followed by the AES-GCM ciphertext and tag.
 */
public final class CryptUtil {

	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int KEY_BITS = 256;
	private static final int NONCE_BYTES = 12;
	private static final int TAG_BITS = 128;

	private static final SecureRandom random = new SecureRandom();
	/**
	 * Assigned only inside the synchronized getGlobalKey, so at most once per process. It is never
	 * reset, so a key file changed later is not seen until restart.
	 */
	private static SecretKey globalKey;

	private CryptUtil() {
	}

	public static byte[] encryptGlobal(byte[] data) throws GeneralSecurityException {
		final byte[] nonce = new byte[NONCE_BYTES];
		// Each call draws a fresh random nonce, so encrypting the same bytes twice gives different
		// output; GCM must not reuse a nonce under the same key.
		random.nextBytes(nonce);
		final Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, getGlobalKey(), new GCMParameterSpec(TAG_BITS, nonce));
		final byte[] encrypted = cipher.doFinal(data);
		// Example: 5 plaintext bytes give 5 + 16 tag bytes from doFinal, so the result is 12 + 21
		// = 33 bytes in all.
		return ByteBuffer.allocate(NONCE_BYTES + encrypted.length).put(nonce).put(encrypted).array();
	}

	public static byte[] decryptGlobal(byte[] data) throws GeneralSecurityException {
		// The minimum is 12 nonce bytes plus 16 tag bytes, that is 28, which is exactly the size
		// of an encrypted empty array.
		if (data == null || data.length < NONCE_BYTES + TAG_BITS / 8)
			throw new GeneralSecurityException("Encrypted data too short");
		final Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, getGlobalKey(), new GCMParameterSpec(TAG_BITS, data, 0, NONCE_BYTES));
		// doFinal verifies the tag over everything after the nonce. A wrong key or altered data
		// fails with AEADBadTagException, which is a GeneralSecurityException.
		return cipher.doFinal(data, NONCE_BYTES, data.length - NONCE_BYTES);
	}

	private static synchronized SecretKey getGlobalKey() throws GeneralSecurityException {
		if (globalKey == null) {
			final Path keyFile = keyFile();
			try {
				// Another process may create the file between this check and createKeyFile. In
				// that case createKeyFile keeps the other key, and the read below picks it up.
				if (!Files.exists(keyFile)) {
					final KeyGenerator generator = KeyGenerator.getInstance("AES");
					generator.init(KEY_BITS, random);
					createKeyFile(keyFile, generator.generateKey().getEncoded());
				}
				final byte[] raw = Files.readAllBytes(keyFile);
				// A file of any length other than 32 bytes, for example an empty or truncated one,
				// is rejected rather than used.
				if (raw.length != KEY_BITS / 8)
					throw new KeyException("Key file " + keyFile + " does not hold a " + KEY_BITS + "-bit key");
				globalKey = new SecretKeySpec(raw, "AES");
			} catch (IOException e) {
				throw new KeyException("Failed to read or create key file " + keyFile, e);
			}
		}
		return globalKey;
	}

	private static Path keyFile() {
		final String configured = ProgramSettings.instance().get(ProgramSettings.CRYPT_GLOBAL_KEY_FILE);
		// The configured path is trimmed, and a relative path is resolved against the working
		// directory.
		if (configured != null && !configured.isBlank())
			return new File(configured.trim()).toPath();
		return new File(System.getProperty("user.home"), ".discovery" + File.separator + "global.key").toPath();
	}

	/**
	 * Writes the key, readable by the owner only where the file system allows it. The file appears
	 * complete or not at all; if another process created it first, that key stays.
	 */
	private static void createKeyFile(Path keyFile, byte[] raw) throws IOException {
		final Path dir = keyFile.toAbsolutePath().getParent();
		Files.createDirectories(dir);
		// On POSIX file systems a temporary file is created readable by the owner only.
		final Path tmp = Files.createTempFile(dir, "global", ".tmp");
		try {
			Files.write(tmp, raw);
			try {
				// A hard link makes the finished temporary file appear under the key name in one
				// step. It fails if that name already exists, so a reader never sees a
				// half-written key.
				Files.createLink(keyFile, tmp);
			} catch (FileAlreadyExistsException e) {
				// Another process created the key first
			} catch (UnsupportedOperationException e) {
				// Where hard links are unsupported, a plain move is used instead. Without
				// REPLACE_EXISTING the move fails if the key file already exists, and that
				// IOException becomes a KeyException in getGlobalKey.
				Files.move(tmp, keyFile);
			}
		} finally {
			// After a link, the key file keeps the data through its own link. After a move, tmp is
			// already gone. After a failure, the leftover temporary file is removed.
			Files.deleteIfExists(tmp);
		}
	}
}
