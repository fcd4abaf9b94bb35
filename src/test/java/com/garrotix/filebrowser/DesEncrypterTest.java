package com.garrotix.filebrowser;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.crypto.KeyGenerator;

public class DesEncrypterTest {
	@Test
	public void decryptsWhatItEncrypted() throws Exception {
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7);
		}
		DesEncrypter des = new DesEncrypter(KeyGenerator.getInstance("DES").generateKey());
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		des.encrypt(new ByteArrayInputStream(data), encrypted);
		ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
		des.decrypt(new ByteArrayInputStream(encrypted.toByteArray()), decrypted);
		assertArrayEquals(data, decrypted.toByteArray());
	}
}
