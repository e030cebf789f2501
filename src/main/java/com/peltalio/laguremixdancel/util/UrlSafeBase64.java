package com.peltalio.laguremixdancel.util;

import java.io.UnsupportedEncodingException;

public class UrlSafeBase64 {


	/**
	 * Encodes a string and makes the result URL safe.
	 * 
	 * @param requestString This is the data that needs to be encoded.
	 * @return A string containing the encoded data.
	 * @throws  Exception This method throws exception.
	 * @throws UnsupportedEncodingException This method throws exception when data cannot be processed.
	 */
	public static String encode(String requestString) throws Exception, UnsupportedEncodingException {
		StringCodec encoder = new StringCodec();
		return encoder.encode(requestString).replace('+', '-')
				.replace('/', '_');
	}
	
	/**
	 * Decodes a URL safe encoded string.
	 * 
	 * @param base64String This is the data that needs to be decoded.
	 * @return A string containing the decoded data.
	 * @throws  Exception This method throws exception.
	 */
	public static String decode(String base64String) throws Exception {
			StringCodec decoder = new StringCodec();
			String convertedString = base64String.replace('-', '+').replace(
					'_', '/');
			return decoder.decode(convertedString);
	}
}
