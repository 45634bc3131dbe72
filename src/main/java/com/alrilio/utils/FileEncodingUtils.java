/*
 * Guesses a text file's charset from at most its first 1024 bytes: a UTF-8 or UTF-16 byte-order
 * mark decides first, then UTF8 scans the bytes for valid UTF-8 sequences, and anything else,
 * including any exception, falls back to GBK.
 */
package com.alrilio.utils;

import java.io.File;
import java.io.FileInputStream;

public class FileEncodingUtils {
	
	public static final String STR_ENCODE_UTF8       = "UTF-8";
	public static final String STR_ENCODE_GBK        = "GBK";
	public static final String STR_ENCODE_UNICODE_LE = "UTF-16LE";
	public static final String STR_ENCODE_UNICODE_BE = "UTF-16BE";
	
	/**
	 * Byte-order marks that getFileEncoding compares against the file's first bytes.
	 */
	public static final byte[] UTF8_HEADER       = {(byte)0xEF, (byte)0xBB, (byte)0xBF};
	public static final byte[] UNICODE_HEADER    = {(byte)0xFF, (byte)0xFE};
	public static final byte[] UNICODE_BE_HEADER = {(byte)0xFE, (byte)0xFF};
	
    public static String getFileEncoding(File file) {
		// GBK is returned whenever no later check succeeds.
		String charset = STR_ENCODE_GBK;
		byte[] buffer = new byte[1024];
		FileInputStream inputStream = null;

		try {
			int retLen = 0;
			boolean checked = false;
			// An empty file makes read return -1, so creating the copy array throws, the catch
			// below runs and GBK is returned.
			inputStream = new FileInputStream(file);

			// 读取文件开头最多1024个字节
			retLen = inputStream.read(buffer);

			// copy the bytes read to array
			byte[] fileHead = new byte[retLen];
			System.arraycopy(buffer, 0, fileHead, 0, retLen);

			inputStream.close();

			// Each check first confirms enough bytes were read, so a one-byte file skips the mark
			// comparisons without indexing past its end.
			if (fileHead.length >= UTF8_HEADER.length) {
				if (fileHead[0] == UTF8_HEADER[0] && fileHead[1] == UTF8_HEADER[1]
						&& fileHead[2] == UTF8_HEADER[2]) {
					charset = STR_ENCODE_UTF8;
					checked = true;
				}
			}

			// Marks are tried in the order UTF-8, little-endian, big-endian; the checked flag
			// skips later tests once one matches.
			if (!checked && fileHead.length >= UNICODE_HEADER.length) {
				if (fileHead[0] == UNICODE_HEADER[0] && fileHead[1] == UNICODE_HEADER[1]) {
					charset = STR_ENCODE_UNICODE_LE;
					checked = true;
				}
			}

			if (!checked && fileHead.length >= UNICODE_BE_HEADER.length) {
				if (fileHead[0] == UNICODE_BE_HEADER[0] && fileHead[1] == UNICODE_BE_HEADER[1]) {
					charset = STR_ENCODE_UNICODE_BE;
					checked = true;
				}
			}

			if (!checked) {
				// Pure ASCII text passes this test with a result of 0, so a file holding only
				// "abc" is reported as UTF-8, not GBK.
				if (UTF8(fileHead) != -1) {
					charset = STR_ENCODE_UTF8;
					checked = true;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Utils.close(inputStream);
		}

		return charset;
	}

	/**
	 * UTF8编码格式检测
	 * 
	 * @param data
	 *            需要检测的字节数组
	 * @return 检测失败返回-1，成功返回开头连续后续字节（10开头）的个数
	 */
	public static int UTF8(byte[] data) {
		// Returns -1 at the first malformed sequence, otherwise the count of skipped leading
		// continuation bytes, which lets data starting partway into a character pass. The mask
		// after each shift undoes Java's sign extension of negative bytes.
		final int length = data.length;
		int headerLen;

		// 跳过开头连续的后续字节（10开头），超过3个则判断为非UTF8
		for (headerLen = 0; headerLen < length && ((data[headerLen] >> 6) & 0x03) == 0x02; headerLen++) {
		}

		// More than three leading continuation bytes cannot belong to one character, so the data
		// is rejected.
		if (headerLen > 3) {
			return -1;
		}

		int index = headerLen;
		while (index < length) {
			final byte temp = data[index];

			if ((temp >> 7 & 0x01) == 0) { // 若是1-127的字节（0开头），由于与ASCII兼容，也不用检测是否合法了，直接放行。
				index++;
				continue;
			}

			int followCount; // 当前字符还需检测的后续字节数
			// Example: for bytes E4 B8 AD the lead shifts to 0x0E at the three-byte test, giving
			// two follow bytes that both start with 10, so it passes; for D6 D0 the lead is a
			// two-byte form, but D0 starts with 11 and -1 is returned.
			if ((temp >> 5 & 0x07) == 0x06) { // 2个字节的，检测高字节是否为（110开头）
				followCount = 1;
			} else if ((temp >> 4 & 0x0F) == 0x0E) { // 3个字节的，检测高字节是否为（1110开头）
				followCount = 2;
			} else if ((temp >> 3 & 0x1F) == 0x1E) { // 4个字节的，检测高字节是否为（11110开头）
				followCount = 3;
			} else if ((temp >> 2 & 0x3F) == 0x3E) { // 5个字节的，检测高字节是否为（111110开头）
				followCount = 4;
			} else if ((temp >> 1 & 0x7F) == 0x7E) { // 6个字节的，检测高字节是否为（1111110开头）
				followCount = 5;
			} else {
				// A continuation byte where a lead byte is expected, or 0xFE or 0xFF, ends the
				// scan with -1.
				return -1;
			}

			// 检测后续字节是否都是（10开头）的，若不是则判断为非UTF8
			for (int i = 0; i < followCount; i++) {
				if (++index >= length) {
					// 数据在字符中途结束，视为合法
					return headerLen;
				}
				if ((data[index] >> 6 & 0x03) != 0x02) {
					return -1;
				}
			}
			// Steps past the last follow byte to the next lead byte.
			index++;
		}

		return headerLen;
	}
}
