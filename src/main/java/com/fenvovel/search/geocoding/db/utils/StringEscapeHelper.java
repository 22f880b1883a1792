package com.fenvovel.search.geocoding.db.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A utility to escape strings for search engine Lucene/Solr/ES based on Lucene
 * QueryParser.
 */
public class StringEscapeHelper {
	/** Escape char, it's same to lucene default escape char **/
	public static final char ESCAPE_CHAR = '\\';

	/** Lucene characters that are escaped automatically **/
	public static final String DEFAULT_SEPARATOR_CHARS = "!|()[]{},;~%_-+:^";

	/**
	 * Escape the language name. "LangName:ShortName" e.g, "en-OX87P:GB" or
	 * "ru-MO_1:RU" or "sr_MO:SRP". ':' split name and short name, characters on
	 * left side escaped, on right side unescaped.
	 * 
	 * 
	 * @param langName
	 * @return
	 */
	public static String escapeLangName(String langName) {
		if (StringUtils.isBlank(langName)) {
			return "";
		}

		if (!StringUtils.contains(langName, ':')) {
			return langName;
		}

		String dialect = StringUtils.substringBeforeLast(langName, ":");
		String iso = StringUtils.substringAfterLast(langName, ":");

		return escape(dialect) + ":" + iso;
	}

	/**
	 * Escape the string with default chars
	 * 
	 * @param keyword
	 * @return
	 */
	public static String escape(String keyword) {
		return escape(keyword, DEFAULT_SEPARATOR_CHARS);
	}

	/**
	 * Escape the string using given separating characters
	 * 
	 * @param keyword
	 * @param separatorChars
	 * @return
	 */
	private static String escape(String keyword, String separatorChars) {
		if (StringUtils.isEmpty(keyword) || StringUtils.isEmpty(separatorChars)) {
			return StringUtils.trimToEmpty(keyword);
		}

		StringBuilder out = new StringBuilder(keyword);

		for (int i = 0; i < out.length(); i++) {
			if (StringUtils.contains(separatorChars, out.charAt(i))
					|| ESCAPE_CHAR == (out.charAt(i))) {
				out.insert(i++, ESCAPE_CHAR);
			}
		}
		return out.toString();
	}

	/**
	 * Unescape the strings with default chars
	 * 
	 * @param keywords
	 * @return
	 */
	public static List<String> unescapeList(List<String> keywords) {
		return unescapeList(keywords, DEFAULT_SEPARATOR_CHARS);
	}

	/**
	 * Unescape the strings using given separating characters
	 * 
	 * @param keywords
	 * @param separatorChars
	 * @return
	 */
	public static List<String> unescapeList(List<String> keywords,
			String separatorChars) {
		if (CollectionUtils.isEmpty(keywords)) {
			return keywords;
		}

		for (int i = 0; i < keywords.size(); i++) {
			keywords.set(i, unescape(keywords.get(i), separatorChars));
		}

		return keywords;
	}

	/**
	 * Unescape the string with default chars
	 * 
	 * @param keyword
	 * @return
	 */
	public static String unescape(String keyword) {
		return unescape(keyword, DEFAULT_SEPARATOR_CHARS);
	}

	/**
	 * Unescape the string using given separating characters
	 * 
	 * @param keyword
	 * @param separatorChars
	 * @return
	 */
	public static String unescape(String keyword, String separatorChars) {
		if (StringUtils.isEmpty(keyword)) {
			return "";
		}

		boolean isPreEsc = false;
		StringBuilder out = new StringBuilder();

		for (int i = 0; i < keyword.length(); i++) {

			char ch = keyword.charAt(i);

			if (StringUtils.contains(separatorChars, ch)
					|| ESCAPE_CHAR == (ch)) {

				if (isPreEsc) {
					// double escape to be a real escape
					out.append(ch);
					isPreEsc = false;
				} else if (ch == ESCAPE_CHAR) {
					// sign given char should be escaped
					isPreEsc = true;
				} else {
					// separator char need be kept for later splitting
					out.append(ch);
				}
			} else {
				if (isPreEsc) {
					// keep the escape sign for later splitting
					out.append(ESCAPE_CHAR).append(ch);
					isPreEsc = false;
				} else {
					// plain char is kept as it is
					out.append(ch);
				}
			}
		}

		return out.toString();
	}

	/**
	 * 
	 * @param originalStr
	 * @param separationRegex
	 * @return
	 */
	public static List<String> escapeSplitAndUnescapeSeparator(
			String originalStr, String separationRegex) {
		return unescapeList(
				escapeSplit(originalStr, separationRegex, true),
				separationRegex);
	}

	/**
	 * 
	 * @param originalStr
	 * @param separationRegex
	 * @return
	 */
	public static List<String> escapeSplitAndUnescape(String originalStr,
			String separationRegex) {
		return unescapeList(escapeSplit(originalStr, separationRegex, true));
	}

	/**
	 * Split String by given separator, keeping empty parts.
	 * 
	 * This method supports back slash escape. The type regex only allow each
	 * split char(separator) in Unicode Character Class is split for Text
	 * operation, and we have regex has format such as STRING_SPLIT = "[,;:-]".
	 * 
	 * A pre-escape char is not considered as a separator while it's in a split
	 * part and just ignored.
	 * 
	 * NOTE: Escaped chars need to escaped again for ES/Solr/Lucene queries.
	 * 
	 * @param originalStr
	 *            arbitrary string
	 * @param separationRegex
	 *            separator chars
	 * @return list of words
	 */
	public static List<String> escapeSplit(String originalStr,
			String separationRegex) {
		return escapeSplit(originalStr, separationRegex, true);
	}

	/**
	 * Split String by given separator
	 * 
	 * This method supports back slash escape. The type regex only allow each
	 * split char(separator) in Unicode Character Class is split for Text
	 * operation, and we have regex has format such as STRING_SPLIT = "[,;:-]".
	 * 
	 * 
	 * A pre-escape char is not considered as a separator while it's in a split
	 * part and just ignored.
	 * 
	 * NOTE: Escaped chars need to escaped again for ES/Solr/Lucene queries.
	 * 
	 * @param originalStr
	 *            arbitrary string
	 * @param separationRegex
	 *            separator chars, support only char Regex level
	 * @param containEmpty
	 *            whether to keep empty parts
	 * @return list of words
	 */
	private static List<String> escapeSplit(String originalStr,
			String separationRegex, boolean containEmpty) {
		if (StringUtils.isEmpty(originalStr)) {
			return Collections.emptyList();
		}

		List<String> out = new ArrayList<String>();
		boolean isPreEsc = false;

		StringBuilder sbStr = new StringBuilder();

		for (int i = 0; i < originalStr.length(); i++) {

			char ch = originalStr.charAt(i);

			if (StringUtils.contains(separationRegex, ch)
					|| ESCAPE_CHAR == (ch)) {

				if (isPreEsc) {
					// keep all escaped chars together with their escape sign
					sbStr.append(ESCAPE_CHAR).append(ch);
					isPreEsc = false;
				} else if (ch == ESCAPE_CHAR) {
					isPreEsc = true;
				} else {
					if (containEmpty || sbStr.length() > 0) {
						out.add(sbStr.toString());
						sbStr.delete(0, sbStr.length());
					}
				}
			} else {
				if (isPreEsc) {
					sbStr.append(ESCAPE_CHAR).append(ch);
					isPreEsc = false;
				} else {
					sbStr.append(ch);
				}
			}
		}

		if (containEmpty || sbStr.length() > 0) {
			out.add(sbStr.toString());
		}

		return out;
	}

	/**
	 * 
	 * @param originalStr
	 * @param separationRegex
	 * @return
	 */
	public static List<String> escapeSplitWithOutEmpty(String originalStr,
			String separationRegex) {
		return escapeSplit(originalStr, separationRegex, false);
	}

	/**
	 * Main for quick testing
	 * 
	 * @param args
	 */
	public static void main(String args[]) {
		String lt = "11-3";
		String r = "-";
		String tmp = escape(lt);
		System.out.println(tmp);
		System.out.println(unescape(tmp));
	}
}
