package com.peltalio.laguremixdancel.util;

public class QuoteEscaper {

	public static String quote(String label) {
		return (label==null)?null:new StringBuffer().append("'").append(label.replaceAll("'", "&#39")).append("'").toString();
	}
	
}
