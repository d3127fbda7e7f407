/*
 * Encrypts and decrypts strings. encrypt and decrypt take a CipherOption that supplies a Base64
 * key, a Base64 IV and a transformation name; they build an AES key from the decoded bytes and
 * carry the ciphertext as Base64 text. DESEncrypt is a separate path that uses DES in CBC mode and
 * returns uppercase hex. toHex, toByte and fromHex convert between text, bytes and hex strings.
 */
package net.zalvovan.m.billing.raven.helper;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SimpleCrypto {

	private final static String HEX = "0123456789ABCDEF";

	private static void appendHex( StringBuffer sb, byte b ) {
		// Splits the byte into its high and low nibbles, and masking after the shift drops the
		// sign bits: 0x3C gives "3C" and -1 gives "FF".
		sb.append( HEX.charAt( (b>>4)&0x0f ) ).append( HEX.charAt( b&0x0f ) );
	}

	public static String encrypt( String data, CipherOption option ) throws Exception {
		byte rawKey[] = Base64.decode( option.getKey(), Base64.DEFAULT );
		// The plaintext bytes use the platform default charset, as does the String built in
		// decrypt, so both sides must run with the same default.
		byte result[] = encrypt( rawKey, data.getBytes(), option );
		return Base64.encodeToString( result, Base64.DEFAULT );
	}
	
	
	public static String decrypt( String data, CipherOption option ) throws Exception {
		byte rawKey[] = Base64.decode( option.getKey(), Base64.DEFAULT );
		byte encrypted[] = Base64.decode( data, Base64.DEFAULT );
		byte result[] = decrypt( rawKey, encrypted, option );
		return new String( result );
	}

	/**
	 * The key's UTF-8 bytes serve as both the DES key and the IV. DES in CBC mode requires an
	 * 8-byte IV, so the key must encode to exactly 8 bytes or init throws. Null or empty data
	 * returns "" without touching the cipher.
	 */
	public static String DESEncrypt( String key, String data) throws Exception {
		if ( data == null || data.length() == 0 ) {
			return "";
		}
		Cipher desCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		IvParameterSpec iv = new IvParameterSpec( key.getBytes( "UTF-8" ) );
		desCipher.init( Cipher.ENCRYPT_MODE, SimpleCrypto.getKey( key ), iv );
		byte[] cipherB = desCipher.doFinal( data.getBytes( "UTF-8" ) );
		StringBuffer sb = new StringBuffer();
		for ( byte b : cipherB ) {
			// Each byte becomes two uppercase hex digits; byte -1 gives "FF".
			sb.append( String.format("%02X", b ) );
		}
		return sb.toString();
	}

	protected static byte[] decrypt(byte[] raw, byte[] encrypted, CipherOption option ) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance( option.getAlgorithm() );    
		byte[] iv = Base64.decode(option.getIV(), Base64.DEFAULT );
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
		return cipher.doFinal(encrypted);
	}

	protected static byte[] encrypt(byte[] raw, byte[] clear, CipherOption option ) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance( option.getAlgorithm() );
		byte[] iv = Base64.decode(option.getIV(), Base64.DEFAULT );
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));
		return cipher.doFinal(clear);
	}

	public static String fromHex( String hex )
	{
		return new String( toByte( hex ) );
	}

	private static SecretKey getKey( String key ) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException {
		byte[] kbyte = key.getBytes( "UTF-8" );
		DESKeySpec keySpec = new DESKeySpec( kbyte );
		return SecretKeyFactory.getInstance("DES").generateSecret( keySpec );
	}

	/**
	 * Reads two characters per byte, so "4A0f" gives {0x4A, 0x0F}. A trailing odd character is
	 * ignored, and values above 7F wrap, so "ff" becomes -1.
	 */
	public static byte[] toByte( String hexString )
	{
		int len = hexString.length()/2;
		byte[] result = new byte[len];
		for ( int i = 0; i < len; i++ )
			result[i] = Integer.valueOf( hexString.substring( 2*i, 2*i+2 ), 16).byteValue();
		return result;
	}

	public static String toHex( String txt )
	{
		return toHex( txt.getBytes() );
	}

	public static String toHex( byte[] buf )
	{
		if ( buf == null )
			return "";
		StringBuffer result = new StringBuffer( 2 * buf.length );
		for ( int i = 0; i < buf.length; i++ ) {
			appendHex( result, buf[i] );
		}
		return result.toString();
	}
}
