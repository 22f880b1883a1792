// Stand-in for the maker's com.fenvovel.address.common library (not available): a small working replacement.
package com.fenvovel.address.common.utils;

import java.nio.ByteBuffer;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Hashing helper.
 */
public class HashingUtil {

    // the first 64 bits (big-endian) of the MD5 digest of the text's UTF-8 bytes
    public static Long encodeMD5(String text) {
        return ByteBuffer.wrap(DigestUtils.md5(text)).getLong();
    }
}
