/*
 * Hashing, checksum, random-number and factoring helpers built on the JDK, with no shared state.
 * SHA-1 digests come from getSha1, and the other hash methods cut each digest down to a 64-bit
 * value, its unsigned decimal text, or a 16-byte array.
 */
package com.calnotro.mobile.common.utils;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class MathUtils {
	/**
	 * Hashes the text's bytes in the platform default charset and returns the unsigned CRC-32 as
	 * decimal text, from "0" to "4294967295".
	 */
	public static String getCrc32(String text) {
		byte bytes[] = text.getBytes();
		Checksum checksum = new CRC32();
		checksum.update(bytes, 0, bytes.length);

		return String.valueOf(checksum.getValue());
	}
	
	public static byte[] getSha1(byte[] rawData) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
		}

		md.update(rawData);

		return md.digest();
	}

	/**
	 * Any exception raised while hashing is printed, and the empty string is returned instead.
	 */
	public static String getSha1To64String(String rawData) {
		String toLongString = "";
		try {
			toLongString = getSha1To64String(rawData.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return toLongString;
	}
	
	/**
	 * Takes the last 8 of the 20 digest bytes and reverses them, so ByteBuffer's big-endian
	 * getLong reads them as a little-endian long. The result is printed as unsigned, so it never
	 * starts with a minus sign.
	 */
	public static String getSha1To64String(byte[] rawData) {
		byte[] sha1AllBits = getSha1(rawData);

		byte[] sha1Data = new byte[8];
		int start = sha1AllBits.length;
		int count = sha1Data.length;
		System.arraycopy(sha1AllBits, start - count, sha1Data, 0, count);

		byte[] hostLongData = new byte[sha1Data.length];

		for (int i = 0; i < count; i++) {
			hostLongData[i] = sha1Data[count - 1 - i];
		}

		ByteBuffer temp = ByteBuffer.wrap(hostLongData);
		long toLong = temp.getLong();

		return convertUnsignedToString(toLong);
	}
	
	public static Long getSha1ToLong(String rawData) {
		return getSha1ToLong(rawData.getBytes());
	}
	
	/**
	 * Uses the same byte selection and reversal as getSha1To64String but returns the signed long,
	 * which may be negative.
	 */
	public static Long getSha1ToLong(byte[] rawData) {
		byte[] sha1AllBits = getSha1(rawData);

		byte[] sha1Data = new byte[8];
		int start = sha1AllBits.length;
		int count = sha1Data.length;
		System.arraycopy(sha1AllBits, start - count, sha1Data, 0, count);

		byte[] hostLongData = new byte[sha1Data.length];

		for (int i = 0; i < count; i++) {
			hostLongData[i] = sha1Data[count - 1 - i];
		}

		ByteBuffer temp = ByteBuffer.wrap(hostLongData);
		long toLong = temp.getLong();

		return toLong;
	}
	
	/**
	 * Keeps the first 16 digest bytes; array() hands back that same buffer.
	 */
	public static byte[] getSha1ToKey(byte[] rawData) {
		byte[] sha1AllBits = getSha1(rawData);

		byte[] sha1Data = new byte[16];
		int count = sha1Data.length;
		System.arraycopy(sha1AllBits, 0, sha1Data, 0, count);

		ByteBuffer temp = ByteBuffer.wrap(sha1Data);
		return temp.array();
	}
	
	/**
	 * The result lies in 0 through 0x3FFFFFFF, because nextInt excludes its bound.
	 */
	public static int getRandomInt() {
		int min = 0x0;
		int max = 0x40000000;
		
		Random random = new Random();
		int randomInt = random.nextInt(max) + min;
		return randomInt;
	}
	
	/**
	 * The result lies in 0 through max inclusive; nextInt throws IllegalArgumentException when max
	 * + 1 is not positive.
	 */
	public static int getRandomInt(int max) {
		int min = 0x0;
		
		Random random = new Random();
		int randomInt = random.nextInt(max - min + 1) + min;
		return randomInt;
	}
	
	/**
	 * An unsigned shift halves the value so it fits in a signed long. Dividing the half by 5 gives
	 * every digit but the last, which is rebuilt from the remainder and the dropped low bit. For n
	 * = -1: half = 9223372036854775807, quotient = 1844674407370955161, remainder = (2 << 1) + 1 =
	 * 5, giving "18446744073709551615".
	 */
	public static String convertUnsignedToString(long n) {
	    long half = (n >>> 1); // divide by two to fit in signed long
	    long quotient = half / 5;
	    long remainder = (((half - quotient * 5) << 1) + (n & 1));
	    return String.format("%019d", quotient) + remainder;
	}
	
	/**
	 * Trial division stops once i exceeds n / i, and whatever is left above 1 is a prime. For 12
	 * with duplicates false, 2 divides twice but is added once, then 3 remains, giving [2, 3].
	 */
	public static List<BigInteger> factors(BigInteger n, boolean duplicates) {
	     // ex. 12 as 2,2,3.
	     // ex. 45 as 3,3,5.
		BigInteger TWO = BigInteger.ONE.add(BigInteger.ONE);

	     List<BigInteger> f = new ArrayList<BigInteger>();
	     BigInteger last = BigInteger.ZERO;
	     for (BigInteger i=TWO; i.compareTo(n.divide(i))<=0; i = i.add(BigInteger.ONE)) {
	          for (; n.mod(i).equals(BigInteger.ZERO); n = n.divide(i)) {
	               if (duplicates || !i.equals(last)) {
	                    f.add(i);
	                    last = i;
	               }
	          }
	     }
	     if (n.compareTo(BigInteger.ONE)>0 && (duplicates || n != last)) f.add(n);
	     return f;
	}
	
	/**
	 * For 45: 3 divides twice, leaving 5, and 4 > 5 / 4 ends the loop, giving [3, 3, 5]. Inputs
	 * below 2 give an empty list.
	 */
	public static List<Long> primeFactors(long numbers) {
	    long n = numbers;
	    List<Long> factors = new ArrayList<Long>();
	    for (long i = 2; i <= n / i; i++) {
	        while (n % i == 0) {
	            factors.add(i);
	            n /= i;
	        }
	    }
	    if (n > 1) {
	        factors.add(n);
	    }
	    return factors;
	}
}
