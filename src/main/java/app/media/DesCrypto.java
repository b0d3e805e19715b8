/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding, using a caller-supplied
 * key and initialization vector. Ciphertext travels as Base64 text through Base64Codec. decrypt
 * reverses encrypt: Base64 decoding, the cipher, then bytes to a string in the platform default
 * charset.
 */
package app.media;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class DesCrypto {
	
	/**
	 * Needs the same key and IV that encrypt used. DES requires an eight-byte key and an
	 * eight-byte IV. A wrong key or altered text usually shows as a BadPaddingException from
	 * doFinal.
	 */
	public static String decrypt(String token, byte[] bkey, byte[] bv) throws InvalidAlgorithmParameterException, InvalidKeyException, 
		NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		
		Base64Codec codec = new Base64Codec();
		byte[] crypted = codec.decode( token );		
		IvParameterSpec iv = new IvParameterSpec(bv);
		SecretKeySpec skeySpec = new SecretKeySpec(bkey, "DES");
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
		byte[] decrypted = cipher.doFinal(crypted);
		String clear = new String(decrypted);
		return clear;
	}

	/**
	 * Text becomes bytes in the default charset and is padded to whole eight-byte blocks: 5 bytes
	 * of text encrypt to 8 bytes and 8 bytes to 16. The result is then Base64-encoded.
	 */
	public static String encrypt(String clear, byte[] bkey, byte[] bv) throws InvalidAlgorithmParameterException, InvalidKeyException, 
		NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		IvParameterSpec iv = new IvParameterSpec(bv);
		SecretKeySpec skeySpec = new SecretKeySpec(bkey, "DES");
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
		byte[] encrypted = cipher.doFinal(clear.getBytes());
		return Base64Codec.encode(encrypted);
	}
	
}
