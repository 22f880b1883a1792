/*
 * Builds compact address identifiers from the non-blank fields given. Each field becomes a
 * lowercased "key=value;" pair, and the whole text is Base64 URL-safe encoded from its UTF-8
 * bytes. The three overloads differ only in which fields they include, and all of them share
 * appendKVPair. That helper also copies each original, un-lowercased value plus ";" into the
 * caller's rawData builder. An encoding exception makes the method return an empty string.
 */
package com.fenvovel.search.geocoding.db.tools.testcases;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class Base64KeyValueAddressIdCoder {

	private static final String TYPE = "t";
	private static final String HOUSE_NUMBER = "h";
	private static final String ID = "id";
	private static final String SECOND_ID = "sid";
	private static final String CITY = "c";
	private static final String COUNTRY = "co";
	private static final String X_STREET_F_NAME = "xfn";
	private static final String STATE = "s";
	private static final String STREET_F_NAME = "sfn";
	private static final String LAT = "lt";
	private static final String LON = "ln";
	private static final String ZIP = "z";

	public static String generateKeyValueString(String houseNumber,
			String streetFName, String xFName, String city, String state,
			String zip, String country, StringBuilder rawData) {
		StringBuilder sb = new StringBuilder();
		// The call order fixes the pair order, so reordering these lines changes the encoded id
		// for the same address.
		appendKVPair(sb, HOUSE_NUMBER, houseNumber, rawData);
		appendKVPair(sb, STREET_F_NAME, streetFName, rawData);
		appendKVPair(sb, X_STREET_F_NAME, xFName, rawData);
		appendKVPair(sb, CITY, city, rawData);
		appendKVPair(sb, STATE, state, rawData);
		appendKVPair(sb, ZIP, zip, rawData);
		appendKVPair(sb, COUNTRY, country, rawData);

		try {
			// The URL-safe variant uses "-" and "_" without padding.
			byte[] result = Base64.encodeBase64URLSafe(sb.toString().getBytes(
					"UTF-8"));
			return new String(result, "UTF8");
		} catch (Exception e) {
			return "";
		}
	}

	public static String generateKeyValueString(String houseNumber, int id,
			StringBuilder rawData) {
		StringBuilder sb = new StringBuilder();
		appendKVPair(sb, HOUSE_NUMBER, houseNumber, rawData);
		// Integer.toString never yields blank, so "id=" is always written, for example "id=-5;"
		// for -5.
		appendKVPair(sb, ID, Integer.toString(id), rawData);

		try {
			byte[] result = Base64.encodeBase64URLSafe(sb.toString().getBytes(
					"UTF-8"));
			return new String(result, "UTF8");
		} catch (Exception e) {
			return "";
		}
	}

	public static String generateKeyValueString(String houseNumber, int id,
			int sid, StringBuilder rawData) {
		StringBuilder sb = new StringBuilder();
		appendKVPair(sb, HOUSE_NUMBER, houseNumber, rawData);
		appendKVPair(sb, ID, Integer.toString(id), rawData);
		appendKVPair(sb, SECOND_ID, Integer.toString(sid), rawData);

		try {
			byte[] result = Base64.encodeBase64URLSafe(sb.toString().getBytes(
					"UTF-8"));
			return new String(result, "UTF8");
		} catch (Exception e) {
			return "";
		}
	}

	private static void appendKVPair(StringBuilder k, String key, String value,
			StringBuilder rawData) {

		// Null, empty or whitespace-only values are skipped in both sb and rawData.
		if (StringUtils.isNotBlank(value)) {
			// For example, city "New York" appends "c=new york;".
			k.append(key).append("=").append(StringUtils.lowerCase(value))
					.append(";");
			rawData.append(value).append(";");
		}
	}

	public static void main(String[] args) {
		// Blank houseNumber and xFName are dropped, so this encodes "sfn=main st;c=new
		// york;s=ny;z=11355;co=usa;".
		System.out.println(generateKeyValueString("", "Main St", "",
				"New York", "NY", "11355", "USA", new StringBuilder()));
	}

}
