/*
 * Checks DesEncrypter with freshly generated DES keys. Encrypting and then decrypting with the
 * same instance must give back the input, and a failing output stream must surface as an
 * IOException from encrypt.
 */
package com.garrotix.filebrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.KeyGenerator;

public class DesEncrypterTest {
	@Test
	public void decryptsWhatItEncrypted() throws Exception {
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++) {
			// (byte) (i * 7) wraps modulo 256, and 7 shares no factor with 256, so every byte
			// value appears and a shifted or dropped byte would show.
			data[i] = (byte) (i * 7);
		}
		DesEncrypter des = new DesEncrypter(KeyGenerator.getInstance("DES").generateKey());
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		des.encrypt(new ByteArrayInputStream(data), encrypted);
		ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
		// Decryption reads the whole encrypted buffer back through a new stream, using the key
		// held inside des.
		des.decrypt(new ByteArrayInputStream(encrypted.toByteArray()), decrypted);
		assertArrayEquals(data, decrypted.toByteArray());
	}

	@Test
	public void writeErrorReachesTheCaller() throws Exception {
		DesEncrypter des = new DesEncrypter(KeyGenerator.getInstance("DES").generateKey());
		// A disk that fills up after 1000 bytes.
		OutputStream full = new OutputStream() {
			// Counts the bytes written; the 1001st write throws, as a full disk would.
			int size = 0;
			@Override
			public void write(int b) throws IOException {
				if (++size > 1000) {
					throw new IOException("No space left on device");
				}
			}
		};
		// encrypt must pass the exception on; 3000 input bytes give at least 3000 bytes of output,
		// well past the limit of 1000.
		assertThrows(IOException.class, () -> des.encrypt(new ByteArrayInputStream(new byte[3000]), full));
	}
}
