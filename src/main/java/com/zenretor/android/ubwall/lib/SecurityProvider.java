/*
 * Provides AES encryption with a password-derived key, AES with a raw key, MD5 and SHA-1 hashing,
 * Base64 helpers, a random UUID string and a bounded random int. The password methods share a seed
 * layout built by generateSeed: the first SALT_LENGTH bytes are the PBKDF2 salt and the rest are
 * the CBC IV. Only the same password and seed reverse a ciphertext. Exceptions inside the cipher,
 * digest and Base64 calls are caught and show up as a null return.
 */
package com.zenretor.android.ubwall.lib;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityProvider {
	/**
	 * These are used only by the password-based path; the raw-key methods name their own
	 * transformations inline.
	 */
	private final String PBKDF2_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA1",
	          CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding",
	          ALGORYTHM = "AES";
	private final int ITERATION_COUNT = 1000,
			  KEY_LENGTH = 256;
	/**
	 * The public SALT_LENGTH sets the seed layout that callers must keep. IV_LENGTH equals the AES
	 * block size that generateSeed reads from the cipher.
	 */
	public static final int SALT_LENGTH = 8,
		      IV_LENGTH = 16;
	  
  
	/**
	 * The seed is 8 random salt bytes followed by one block (16 bytes for AES) of random IV, 24
	 * bytes in all. saltniv is only assigned inside the try, so a failed Cipher lookup returns
	 * null.
	 */
	public byte[] generateSeed(){
		byte[] saltniv = null;
		SecureRandom random = new SecureRandom();
		byte[] salt = new byte[SALT_LENGTH];
		random.nextBytes(salt);  
		
		try{
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			byte[] iv = new byte[cipher.getBlockSize()];
	        random.nextBytes(iv);
	        
	        saltniv=new byte[salt.length+iv.length];  
	        System.arraycopy(salt, 0, saltniv, 0, SALT_LENGTH);  
	        System.arraycopy(iv, 0, saltniv, salt.length, cipher.getBlockSize()); 
		}
		catch (Exception e) {
			return saltniv;
		}	
		return saltniv;		
	}
	
	/**
	 * The key bytes are used directly as the AES key, so they must be 16, 24 or 32 bytes long;
	 * otherwise init throws and null is returned.
	 */
	public byte[] encrypt(byte[] key, byte[] data){
	    SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
	    Cipher cipher;
	    byte[] encrypted = null;
	    try {
	    	cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
	    	cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
	    	int blockSize = cipher.getBlockSize();

	    	encrypted = cipher.doFinal(
				data);
	    } catch (Exception ex) {
	    }

	    return encrypted;
	}
	
	public byte[] decrypt(byte[] key, byte[] enc){
	    SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
	    Cipher cipher;
	    byte[] plain = null;
	    try {
	    	// With NoPadding, enc must be a whole number of 16-byte blocks, and the output has the
	    	// same length as enc.
	    	cipher = Cipher.getInstance("AES/ECB/NoPadding");
	    	cipher.init(Cipher.DECRYPT_MODE, skeySpec);
	    	int blockSize = cipher.getBlockSize();

	        plain = cipher.doFinal(enc);
	    } catch (Exception ex) {
	        ex.toString();
	    }

	    return plain;
	}
	
	/**
	 * Example: a 24-byte seed from generateSeed splits into an 8-byte salt and a 16-byte IV. A
	 * seed shorter than 8 bytes throws from arraycopy before the try. An IV that is not 16 bytes
	 * makes init throw, which returns null.
	 */
	public byte[] encrypt(String pass, String plainText,  byte[] seed) {
		byte[] salt = new byte[SALT_LENGTH];
		System.arraycopy(seed, 0, salt, 0, SALT_LENGTH);
		
		SecretKey key = getKey(
		           salt, pass);
		
		byte[] iv = new byte[seed.length - SALT_LENGTH];
		System.arraycopy(seed, SALT_LENGTH, iv, 0, seed.length - SALT_LENGTH);
		
	    byte[] cipherText = null;
	    try {
	        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
	        IvParameterSpec ivParams = new IvParameterSpec(iv);
	        cipher.init(Cipher.ENCRYPT_MODE, key, ivParams);
	        cipherText = cipher.doFinal(
					plainText.getBytes("UTF-8"));
        
	    } catch (Exception e) {
        	return null;
	    }
		return cipherText;	    
	}
	
	/**
	 * This mirrors the seed split and key derivation of the password encrypt. Any cipher or UTF-8
	 * decoding exception returns null instead of a string.
	 */
	public String decrypt(
		           byte[] cipherBytes, String pass, byte[] seed) {
		byte[] salt = new byte[SALT_LENGTH];
		System.arraycopy(seed, 0, salt, 0, SALT_LENGTH);
		
		SecretKey key = getKey(
		           salt, pass);
		
		byte[] iv = new byte[seed.length - SALT_LENGTH];
		System.arraycopy(seed, SALT_LENGTH, iv, 0, seed.length - SALT_LENGTH);
		
		String plain = null;
		
		try {
		    Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
		    IvParameterSpec ivParams =
		               new IvParameterSpec(iv);
		    cipher.init(Cipher.DECRYPT_MODE, key, ivParams);
		    byte[] plaintext = cipher.doFinal(cipherBytes);
        	plain = new String(plaintext, "UTF-8");
		    }catch (Exception e) {
		    	return null;
		    }
		    return plain;
	}
	
	/**
	 * The text is encoded with the platform default charset. The result is 16 bytes, or null if
	 * the digest is unavailable.
	 */
	public byte[] getMD5Hash(String text){
		byte[] md5Hash = null;
		 try {
		   MessageDigest digest = MessageDigest.getInstance("MD5");
		   digest.update(text.getBytes());
		   md5Hash = digest.digest();
		 }
		 catch (Exception e) {
			
		 }
		 return md5Hash;
	 }
	
	public byte[] getSHA1Hash(String text){
		byte[] sha1Hash = null;
		MessageDigest md;
		
		try {
			md = MessageDigest.getInstance("SHA-1");
			// ISO-8859-1 maps each char to one byte, so text.length() equals the number of encoded
			// bytes passed to update.
			md.update(text.getBytes("iso-8859-1"), 0, text.length());
			sha1Hash = md.digest();
		} catch (Exception e) {}
		 
		return sha1Hash;
	}
	
	public String getRandomUUID(){
		String code = null;
		
		UUID uid = UUID.randomUUID();
		// ByteBuffer writes big-endian, and the least-significant half is placed first, in bytes 0
		// to 7, followed by the most-significant half in bytes 8 to 15.
		byte[] leastBytes = ByteBuffer.allocate(8).putLong(uid.getLeastSignificantBits()).array();
		byte[] mostBytes = ByteBuffer.allocate(8).putLong(uid.getMostSignificantBits()).array();
		
		byte[] bytes = new byte[16];
		for (int i = 0; i < 8; i++)
			bytes[i] = leastBytes[i];
		for (int i = 0; i < 8; i++)
			bytes[i + 8] = mostBytes[i];
		
		code = Base64.encodeToString(bytes, 11);
		
		return code;
	}
	
	/**
	 * NO_WRAP leaves out line breaks, so the string can be passed to decode unchanged.
	 */
	public String encode(byte[] b) {
		String ret = null;
		try {
			ret = Base64.encodeToString(b, Base64.NO_WRAP);
		} catch (Exception e) { }
	        
	    return ret;
	}
	  
	public byte[] decode(String s) {
		byte[] ret = null;
		try {
			ret = Base64.decode(s, Base64.NO_WRAP);
		} catch (Exception e) { }
	    return ret;
	}
	
	int  generateRandom()
	{
		Random r = new Random();

		 // nextInt(980) yields 0 to 979, so the result ranges from 20 to 999 inclusive.
		 int randomValue = r.nextInt(980) + 20;

		 return randomValue;
	}

	private SecretKey getKey(byte[] salt, String pass){
		SecretKey key = deriveKeyPbkdf2(
		           salt, pass);
		return key;
	}
	
	/**
	 * PBKDF2 with HMAC-SHA1, 1000 iterations and a 256-bit length yields 32 key bytes, wrapped as
	 * an AES key. On a GeneralSecurityException it returns null, and the cipher init inside the
	 * encrypt or decrypt try then fails, so that method returns null.
	 */
	private SecretKey deriveKeyPbkdf2(
		           byte[] salt, String pass) {
		SecretKey result = null;
		try {
		    KeySpec keySpec = new PBEKeySpec(pass.toCharArray(), salt,
		               ITERATION_COUNT, KEY_LENGTH);
		    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
		               PBKDF2_DERIVATION_ALGORITHM);
		    byte[] keyBytes = keyFactory.generateSecret(keySpec).getEncoded();
		    result = new SecretKeySpec(keyBytes, ALGORYTHM);
		   
		} catch (GeneralSecurityException e) {}
		return result;
	}
}
