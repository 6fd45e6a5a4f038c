/*
 * JUnit 3 tests for SVNAdapter's static helpers: URL parsing, token cutting, splitting, and a
 * search that needs a live server. A byte printer and a method with the same CRAM-MD5 steps as
 * SVNAdapter.buildChallengeReponse let main print a sample challenge and the response built from
 * it.
 */
package pelmedor.views;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import junit.framework.TestCase;

public class Test extends TestCase {

	/**
	 * The first URL names port 412 but only the host is checked; the second has no port, so the
	 * default 3690 must remain.
	 */
	public void testGetSVNServerInfo() {
		SVNServerInfo svnServerInfo = null;
		try {
			svnServerInfo = SVNAdapter.getSVNServerInfo("svn://192.168.0.1:412/branches");
			assertEquals("192.168.0.1", svnServerInfo.getIp());
		} catch (Exception e) {
			fail();
		}
		
		try {
			svnServerInfo = SVNAdapter.getSVNServerInfo("svn://192.168.0.1/branches");
			assertEquals("192.168.0.1", svnServerInfo.getIp());
			assertEquals(3690, svnServerInfo.getPort());
		} catch (Exception e) {
			fail();
		}
	}

	public void testSearch() {
		try {
			// Needs a reachable server and a valid login; any exception fails the test. The tests'
			// own svnserve sets the URL property.
			SVNServe.start();
			// Dates are yyyymmdd; search expands them to 00:00:00 and 23:59:59 and keeps only
			// entries whose author equals the given name.
			LogEntry[] entrys = SVNAdapter.search(System.getProperty("pelmedor.svn.url", "svn://203.0.113.10/branches/real/DCBackOffice"), "devuser", "<password>", "20100321", "20100324");
		} catch (Exception e) {
			fail();
			e.printStackTrace();
		}
	}

	public void testGetNextTokenByDelimiter() {
		assertEquals("aaa", SVNAdapter.getNextTokenByDelimiter(":aaa", ":"));
		assertEquals("aaa", SVNAdapter.getNextTokenByDelimiter("  asd aaasdf  :aaa", ":"));
		assertEquals("asdfas:aaa", SVNAdapter.getNextTokenByDelimiter("2:asdfas:aaa", ":"));
		// The first "::" starts at index 4, so the text after it is "dfas:aaa"; in the next case
		// the first ":::" starts at index 10, leaving "aaa".
		assertEquals("dfas:aaa", SVNAdapter.getNextTokenByDelimiter("2:as::dfas:aaa", "::"));
		assertEquals("aaa", SVNAdapter.getNextTokenByDelimiter("2:as::dfas:::aaa", ":::"));
	}

	public void testGetRevisionDate() {
	}

	public void testSplit() {
		//ss### ss|###dd|### ss###ss|###ss### ### classpath.resource
		String value = "ss### ss|###dd|### ss###ss|###ss### ### classpath.resource"; 
		// Every piece but the last is trimmed, so " ss|" becomes "ss|", and blank pieces are
		// dropped because trimFlag is true.
		String[] a = SVNAdapter.split(value, "###", true);
		assertEquals("ss", a[0]);
		assertEquals("ss|", a[1]);
		assertEquals("dd|", a[2]);
		assertEquals("ss", a[3]);
		
		// A string that is only the delimiter leaves no text before or after it, so both modes
		// return an empty array.
		a = SVNAdapter.split("###", "###", true);
		assertEquals(0, a.length);
		a = SVNAdapter.split("###", "###", false);
		assertEquals(0, a.length);

		// Once both parentheses become "###", the runs of empty and blank pieces vanish and the
		// quoted text comes first.
		value = "(   (     (             (      (           (   )    (   )      )         ( textcannot be replaced) )       22:/branches/real/DCBackOffice/TEXT 2 ) ###334 true true ###3545545 jane ###date ###주간변경로그 ###비고###";
		value = SVNAdapter.replace(value, "(", "###");
		value = SVNAdapter.replace(value, ")", "###");
		a = SVNAdapter.split(value, "###", true);
		assertEquals("textcannot be replaced", a[0]);
		assertEquals("22:/branches/real/DCBackOffice/TEXT 2", a[1]);
		assertEquals("334 true true", a[2]);
		assertEquals("3545545 jane", a[3]);
		
		// With no delimiter the whole string is the last, untrimmed piece; trimFlag true drops it
		// as blank, false keeps "   ".
		a = SVNAdapter.split("   ", "###", true);
		assertEquals(0, a.length);
		a = SVNAdapter.split("   ", "###", false);
		assertEquals(1, a.length);
		assertEquals(a[0], "   ");

	}

	public static String print(byte[] bytes, int len) {
		// len 만큼만 출력한다.

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < len; i++) {
			// Masking with 0xFF maps each byte to a char from 0 to 255; a byte of 0xFF fails u <
			// 255, so it is left out of the result and a dot goes to standard output instead.
			char u = (char) (bytes[i] & 0x000000FF);

			if (u < 255) {
				Character c = new Character(u);

				sb.append(c.toString());
			} else {
				System.out.print(".");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Computes HMAC-MD5 of the challenge: the password, cut or zero-padded to 64 bytes, is the
	 * key, and the result is sent as "len:id hex ".
	 */
	public static byte[] buildChallengeReponse(byte[] challenge, String id, String pwd) throws IOException {

		byte[] key = pwd.getBytes("UTF-8");
		byte[] digest = new byte[64];

		Arrays.fill(digest, (byte)0x00);
		System.arraycopy(key, 0, digest, 0, Math.min(digest.length, key.length));

		MessageDigest md5 = null;
		try{
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException ex) {
			// Without an MD5 provider the caller gets null rather than an exception.
			return null;
		}

		for (int i = 0; i < digest.length; i++) {
			digest[i] ^= (byte)0x36;
		}

		md5.update(digest);
		md5.update(challenge);
		byte[] temp = md5.digest();

		// XOR with 0x6A turns each 0x36 pad into 0x5C (0x36 ^ 0x6A = 0x5C), giving the outer HMAC
		// key without rebuilding it from the password.
		for (int i = 0; i < digest.length; i++) {
			digest[i] ^= (byte)0x6A;
		}

		md5.update(digest);
		md5.update(temp);
		byte[] hash = md5.digest();

		String hexString = "";

		for (int i = 0; i < hash.length; i++) {
			int ls = (hash[i] & 0x0f);
			// The mask after the shift drops sign extension: byte 0xA3 is -93, -93 >> 4 is -6, and
			// -6 & 0x0f is 10, so it prints "a3".
			int ms = ((hash[i] >> 4) & 0x0f);
			hexString = hexString + Integer.toHexString(ms) + Integer.toHexString(ls);
		}

		//Response Format (id, md5)
		String response  = id + " " + hexString;
		// The prefix counts UTF-8 bytes; id "bob" plus a space and 32 hex digits gives "36:bob
		// <hex> ".
		response = response.getBytes("UTF-8").length + ":" + response + " ";

		return response.getBytes("UTF-8");

	}
	
	public static void main(String[] args) {
		try {
			System.out.println("** Print Challenge **");
			String challenge = "<5713.1268887127@svnhost.example>";
			System.out.println(print(challenge.getBytes(), challenge.length()));
			System.out.println("** Build Challenge Response **");
			// The second argument becomes the id in the response and the third is the MD5 key; an
			// IOException is silently ignored.
			byte[] response = buildChallengeReponse(challenge.getBytes(), "<password>", "java");
			System.out.println(print(response, response.length));

		} catch (IOException ex) {
		}
	}
	
}
