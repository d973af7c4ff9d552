/*
 * Turns text into Base64 of its UTF-8 bytes and back, and decrypt reverses encrypt, so "hi"
 * becomes "aGk=" and returns to "hi". Flag 0 selects the default Base64 options.
 */
package com.galmefen.freespot.security;

import com.loopj.android.http.Base64;

import java.nio.charset.Charset;

public class EncryptDecrypt {

	public static String encrypt(String message){
        String encodedMessage = Base64.encodeToString(message.getBytes(Charset.forName("UTF-8")), 0);
		return encodedMessage	;
	}
	public static String decrypt(String encryptedMessage){
		byte[] decodedArray = Base64.decode(encryptedMessage, 0);
		String decodedMessage = new String(decodedArray, Charset.forName("UTF-8"));
		return decodedMessage;
	}
}
