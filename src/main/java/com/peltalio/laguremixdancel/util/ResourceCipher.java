package com.peltalio.laguremixdancel.util;

import android.content.Context;
import android.util.Base64;

import com.peltalio.laguremixdancel.R;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

// Loads the key from a raw resource and decodes XOR-obfuscated data with it
public class ResourceCipher {

	public static String key = "11111";

	public static void loadKey(Context context) {
		key = readRawKey(context);
	}

	public static String decryptToString(byte[] clear) {
		byte[] message = Base64.decode(clear, Base64.DEFAULT);
		byte[] xored = xorBytes(message, key);
		// only the first half of the decoded bytes is used
		byte[] trimmed = new byte[xored.length / 2];
		for (int i = 0; i < trimmed.length; i++) {
			trimmed[i] = xored[i];

		}
		String path = null;
		try {
			path = new String(trimmed, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return path;
	}

	public static byte[] xorBytes(byte[] in, String passw) {
		byte[] out = new byte[in.length];
		byte[] pw = passw.getBytes();
		int j = in.length % passw.getBytes().length;
		for (int i = 0; i < in.length; i++) {
			out[i] = (byte) (in[i] ^ pw[j]);
			j++;
			if (j >= passw.getBytes().length) {
				j = 0;
			}
		}
		return out;
	}

	public static byte[] readRawSound(Context context) {
		byte[] buffer;
		try {
			InputStream fIn = context.getResources().openRawResource(R.raw.sound);
			buffer = new byte[fIn.available()];
			fIn.read(buffer);
		} catch (Exception e) {
			buffer = null;
		}
		return buffer;
	}

	public static String readRawKey(Context context) {
		byte[] buffer;
		String output = null;
		try {
			InputStream fIn = context.getResources().openRawResource(R.raw.click);
			buffer = new byte[fIn.available()];
			fIn.read(buffer);
			output = toUtf8String(buffer);
		} catch (Exception e) {
		}
		return output;
	}

	private static String toUtf8String(byte[] bytes) {
		try {
			return new String(bytes, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "1";
	}
}
