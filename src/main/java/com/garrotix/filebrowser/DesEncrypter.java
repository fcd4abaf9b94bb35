/*
 * Encrypts or decrypts whole streams with DES in CBC mode with PKCS5 padding. The constructor
 * builds one cipher per direction from the same key and a fixed IV, so output from encrypt can be
 * read back by decrypt with an equal key. Both methods copy through the shared 1024-byte buffer
 * and close the output stream.
 */
package com.garrotix.filebrowser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

 public class DesEncrypter {
	/**
	 * Reused by every encrypt and decrypt call on this instance, so calls on one instance must not
	 * overlap.
	 */
	byte[] buf = new byte[1024];
	Cipher ecipher;
	Cipher dcipher;

	 DesEncrypter(SecretKey key)
	{
		AlgorithmParameterSpec paramSpec = new IvParameterSpec(new byte[] { (byte) 0x8E, 0x12, 0x39, (byte) 0x9C, 0x07, 0x72, 0x6F, 0x5A });
		
        try
		{
			ecipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			dcipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			ecipher.init(Cipher.ENCRYPT_MODE, key,paramSpec);
			dcipher.init(Cipher.DECRYPT_MODE, key,paramSpec);
		} catch (InvalidAlgorithmParameterException e)
		{
		} catch (NoSuchPaddingException e)
		{
		} catch (NoSuchAlgorithmException e)
		{
		} catch (InvalidKeyException e)
		{
		}


	}

	 public void encrypt(InputStream in, OutputStream out) throws IOException
  	{
  			try
			{
				// Closing the CipherOutputStream writes the final padded block, so the close below
				// is needed for complete ciphertext.
				out = new CipherOutputStream(out, ecipher);
	  			int numRead = 0;
				// Copies until read returns -1; a zero-length read just loops. The input stream is
				// not closed here and stays with the caller.
				while ((numRead = in.read(buf)) >= 0)
				{
					out.write(buf, 0, numRead);
				}
				out.close();
			} catch (IOException e)
			{
				out.close();
				throw e;
		}
  	}


	 /**
	  * Reads ciphertext through the decrypting stream and writes plaintext to out, closing out on
	  * success and before rethrowing an IOException.
	  */
	 public void decrypt(InputStream in, OutputStream out) throws IOException
 	{

			try
			{
				in = new CipherInputStream(in, dcipher);
	  			int numRead = 0;
				while ((numRead = in.read(buf)) >= 0)
				{
					out.write(buf, 0, numRead);
				}
		  		out.close();
			} catch (IOException e)
			{
				out.close();
				throw e;
		}
 	}
 }
