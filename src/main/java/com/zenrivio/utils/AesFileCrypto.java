/*
 * Encrypts whole files or byte arrays with AES in CBC mode with PKCS5 padding, and decrypts them
 * back into files. encryptFile loads a file into memory and hands the bytes to encrypt, which
 * builds the full ciphertext in a buffer before writing it, optionally behind a 4-byte length. The
 * three decrypt entry points each wrap their source in an InputStream and stream it through
 * decrypt into an output file. Failures are logged through ExceptionLogger rather than thrown, so
 * callers learn of success only from the boolean returns of the decrypt methods.
 */
package com.zenrivio.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesFileCrypto {

	private static final String logTag = AesFileCrypto.class.getSimpleName();

	/*
	 * Encrypt a file
	 */
	public static void encryptFile(Context context, byte[] encKey,
			File outputFile, File file, boolean shouldWriteLength,
			boolean shouldClose) {
		FileOutputStream fileOutputStream = null;
		try {
			// readFileBytes returns null when the source cannot be opened or read; in that case
			// the output file is never opened, so an existing output file is left untouched.
			byte[] content = readFileBytes(file);
			if (content != null) {
				fileOutputStream = new FileOutputStream(outputFile);
				encrypt(context, encKey, content, fileOutputStream,
						shouldWriteLength, shouldClose);
			}
		} catch (FileNotFoundException e) {
			ExceptionLogger.logException(logTag, e);
		} finally {
			// Runs even when encrypt already closed the stream because shouldClose was set;
			// closing an already closed stream has no effect under the Closeable contract.
			FileUtils2.closeQuietly(fileOutputStream);
		}
	}

	/*
	 * Encrypt a byte array with a given encryption key
	 */
	@SuppressLint("TrulyRandom")
	public static void encrypt(Context context, byte[] encKey, byte[] content,
			OutputStream outputStream, boolean shouldWriteLength,
			boolean shouldClose) {
		try {
			InputStream inputStream = new ByteArrayInputStream(content);
			SecretKeySpec keySpec = new SecretKeySpec(encKey, "AES");
			// create cipher instance and initilize in encrypted mode

			ByteArrayOutputStream os = new ByteArrayOutputStream(content.length);

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			byte[] buff = new byte[16];
			Arrays.fill(buff, (byte) 0);
			AlgorithmParameterSpec algorithmParamSpec = new IvParameterSpec(
					buff);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, algorithmParamSpec);

			// The ciphertext is collected in memory first so its final length is known before
			// anything reaches outputStream.
			CipherOutputStream cos = new CipherOutputStream(os, cipher);
			cos.write(content, 0, content.length);
			cos.flush();
			// Closing the CipherOutputStream performs the final cipher step that pads and emits
			// the last block; without it that block would be missing from os.
			cos.close();

			inputStream.close();
			os.close();

			content = os.toByteArray();

			// The prefix holds the ciphertext length, not the plaintext length: 20 input bytes pad
			// to 32, giving bytes 00 00 00 20, and a 16-byte input gets a whole padding block and
			// also yields 32.
			byte[] lenghtbuff = intToBytes(content.length);
			if (shouldWriteLength) {
				outputStream.write(lenghtbuff);
			}

			outputStream.write(content, 0, content.length);

			// With shouldClose false the stream stays open, so the caller can keep writing after
			// the ciphertext.
			if (shouldClose) {
				outputStream.flush();
				outputStream.close();
			}
		} catch (IOException e) {
			ExceptionLogger.logException(logTag, e);
		} catch (NullPointerException e) {
			ExceptionLogger.logException(logTag, e);
		} catch (NoSuchPaddingException e) {
			ExceptionLogger.logException(logTag, e);
		} catch (NoSuchAlgorithmException e) {
			ExceptionLogger.logException(logTag, e);
		} catch (IllegalArgumentException e) {
			ExceptionLogger.logException(logTag, e);
		} catch (InvalidAlgorithmParameterException e) {
			ExceptionLogger.logException(logTag, e);
		} catch (InvalidKeyException e) {
			ExceptionLogger.logException(logTag, e);
		}
	}

	/*
	 * Decrypt an input stream with using decryption keys
	 */
	public static boolean decrypt(File outputFile, byte[] decrptKey,
			InputStream inputStream) {
		boolean fileCreated = false;
		FileOutputStream fos = null;
		CipherInputStream cipherInputStream = null;
		try {
			// Opening the stream creates or truncates outputFile at once, so a failed decryption
			// can leave an empty or partial file behind while the method returns false.
			fos = new FileOutputStream(outputFile);
			SecretKeySpec skeySpec = new SecretKeySpec(decrptKey, "AES");
			// create cipher instance and initilize in decrypted mode
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			byte[] buff = new byte[16];
			Arrays.fill(buff, (byte) 0);
			AlgorithmParameterSpec algorithmParamSpec = new IvParameterSpec(
					buff);

			cipher.init(Cipher.DECRYPT_MODE, skeySpec, algorithmParamSpec);

			// inputStream must start at the first ciphertext byte; a length prefix written by
			// encrypt is not skipped here and would be decrypted as data.
			cipherInputStream = new CipherInputStream(
					inputStream, cipher);

			byte[] readBuffer = new byte[8192];

			int n;
			// Copies decrypted output in chunks of up to 8192 bytes until the cipher stream
			// reports the end of input.
			while ((n = cipherInputStream.read(readBuffer)) != -1) {
				fos.write(readBuffer, 0, n);
			}

			inputStream.close();
			fos.close();
			cipherInputStream.close();
			// Set only after the whole input was decrypted and all three streams closed without an
			// exception.
			fileCreated = true;

		} catch (Exception e) {
			ExceptionLogger.logException(logTag, e);
		} finally {
			// Closes anything left open when an exception skipped the closes above.
			FileUtils2.closeQuietly(fos);
			FileUtils2.closeQuietly(cipherInputStream);
			FileUtils2.closeQuietly(inputStream);
		}

		return fileCreated;
	}

	public static boolean decryptFile(File outputFile, byte[] encKey,
			String filePath) {
		boolean created = false;

		try {
			FileInputStream fis = new FileInputStream(filePath);
			// decrypt closes fis in its finally block, so it is not closed here.
			created = decrypt(outputFile, encKey, fis);
		} catch (FileNotFoundException e) {
			ExceptionLogger.logException(logTag, e);
		}

		return created;
	}

	public static boolean decryptBytes(File outputFile, byte[] encKey,
			byte[] data) {
		InputStream inputStream = new ByteArrayInputStream(data);
		return decrypt(outputFile, encKey, inputStream);
	}

	/*
	 * Converts Integer to 4 bytes , Useful to encode length of the data
	 */
	private static byte[] intToBytes(int num) {
		ByteBuffer b = ByteBuffer.allocate(4);
		b.putInt(num);
		b.order(ByteOrder.BIG_ENDIAN);
		return b.array();
	}

	/*
	 * Convert File to byte array
	 */
	private static byte[] readFileBytes(File file) {
		FileInputStream is;
		byte[] buffer = null;
		try {
			is = new FileInputStream(file);
			buffer = new byte[1024];
			int bytesRead = 0;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			while ((bytesRead = is.read(buffer)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
			// The scratch buffer is replaced by the collected content, so the returned array is
			// exactly the file's length.
			buffer = os.toByteArray();
			os.close();
			is.close();
		} catch (FileNotFoundException e) {
			ExceptionLogger.logException(logTag, e);
		} catch (IOException e) {
			ExceptionLogger.logException(logTag, e);
			// Reset because buffer may still hold the 1024-byte scratch array when a read fails
			// partway, which would otherwise be returned as if it were the file content.
			buffer = null;
		}

		return buffer;
	}
}
