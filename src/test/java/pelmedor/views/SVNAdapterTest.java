/*
 * Checks SVNAdapter against the svnserve of SVNServe and on hand-made protocol text. It covers a
 * full search, the splitting of a log reply into LogEntry objects, the reading of one
 * parenthesized item from a stream, the login answer and the date and string helpers. It also
 * checks SVNTest.showInfo's printed output, which goes through InfoHandler.
 */
package pelmedor.views;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import junit.framework.TestCase;

import org.tmatesoft.svn.core.wc.SVNRevision;

public class SVNAdapterTest extends TestCase {

	/**
	 * Formats the current day in UTC, matching the Z-suffixed times the repository returns, so a
	 * search from today to today takes in the revisions that SVNServe made during this run.
	 */
	private static String today() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	/**
	 * Returns the first entry with both that path and that revision, or null when there is none.
	 */
	private static LogEntry find(LogEntry[] entries, String resource, int revision) {
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].getResouce().equals(resource) && entries[i].getRevision() == revision) {
				return entries[i];
			}
		}
		return null;
	}

	/**
	 * Revision 1 adds four paths, revision 3 modifies one and revision 4 adds one, all by devuser;
	 * revision 2 is otheruser's and revision 0 has no paths.
	 */
	public void testSearchReturnsTheUsersChangedPaths() throws Exception {
		LogEntry[] entries = SVNAdapter.search(SVNServe.start(), "devuser", SVNServe.PASSWORD,
				today(), today());
		// 4 paths of revision 1 + 1 of revision 3 + 1 of revision 4 = 6.
		assertEquals(6, entries.length);
		LogEntry added = find(entries, "/trunk/ProjA/a.txt", 1);
		assertEquals("A", added.getType());
		assertEquals("devuser", added.getAuthor());
		assertEquals("layout", added.getComment());
		// The protocol's ISO time comes back as "yyyy-MM-dd HH:mm:ss"; getFormattedDate is checked
		// on its own below.
		assertTrue(added.getDate(), added.getDate().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertNotNull(find(entries, "/trunk", 1));
		LogEntry modified = find(entries, "/trunk/ProjA/a.txt", 3);
		assertEquals("M", modified.getType());
		assertEquals("edit a", modified.getComment());
		// otheruser's revision 2 is left out of a search for devuser.
		assertNull(find(entries, "/trunk/ProjA/b.txt", 2));
		// A path with a space and parentheses, and a message with parentheses and ":)", must not
		// upset the parenthesis-based parsing of the reply.
		LogEntry notes = find(entries, "/trunk/notes (1).txt", 4);
		assertEquals("A", notes.getType());
		assertEquals("notes (for a.txt) :)", notes.getComment());
	}

	public void testGetAllLogEntrySplitsTheItems() throws Exception {
		// Two log items as the svn protocol sends them: a list of changed paths, then the
		// revision, the author, the date and the message as length-prefixed strings.
		String response = "( ( ( 6:/trunk A ( ) ( 3:dir false false ) ) ( 12:/trunk/ProjA A ( ) "
				+ "( 3:dir false false ) ) ) 1 ( 7:devuser ) ( 27:2026-12-17T21:38:05.587503Z ) "
				+ "( 6:layout ) false false 0 ( ) false ) ( ( ( 18:/trunk/ProjA/a.txt M ( ) "
				+ "( 4:file true false ) ) ) 3 ( 7:devuser ) ( 27:2026-12-17T21:39:05.587503Z ) "
				+ "( 6:edit a ) false false 0 ( ) false ) ";
		Vector items = SVNAdapter.getAllLogEntry(response);
		// One item per revision, although revision 1 lists two paths. getLogEntry then gives the
		// first path of the item, /trunk.
		assertEquals(2, items.size());
		LogEntry first = SVNAdapter.getLogEntry((String) items.get(0));
		assertEquals("/trunk", first.getResouce());
		assertEquals("A", first.getType());
		assertEquals(1, first.getRevision());
		LogEntry second = SVNAdapter.getLogEntry((String) items.get(1));
		assertEquals("/trunk/ProjA/a.txt", second.getResouce());
		assertEquals("M", second.getType());
		assertEquals(3, second.getRevision());
	}

	public void testShowInfoPrintsTheWorkingCopy() throws Exception {
		String url = SVNServe.start();
		File wc = new File(SVNServe.root, "info");
		SVNServe.svn(SVNServe.root, "checkout", url + "/ProjA", wc.getPath());
		// System.out is captured to read showInfo's output and is put back in finally, so later
		// output still reaches the console when showInfo throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			SVNTest.showInfo(new File(wc, "a.txt"), SVNRevision.WORKING, false);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().indexOf(url + "/ProjA/a.txt") >= 0);
		// a.txt was last changed in revision 3, devuser's "edit a".
		assertTrue(printed.toString(), printed.toString().indexOf("Last Changed Rev: 3") >= 0);
	}

	public void testGetSVNServerInfoRefusesOtherUrls() {
		// In turn: another scheme, no path after the host, an empty host and a port that is not a
		// number.
		String[] urls = { "http://127.0.0.1/dev", "svn://127.0.0.1", "svn:///dev", "svn://127.0.0.1:x/dev" };
		for (int i = 0; i < urls.length; i++) {
			try {
				SVNAdapter.getSVNServerInfo(urls[i]);
				fail(urls[i]);
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().endsWith(" is not valid svn url."));
			}
		}
	}

	public void testProcessReadsOneItem() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = new ByteArrayInputStream("( success ( 5 ) ) done ".getBytes());
		// With true the request is written to out first, then exactly one whole item is read,
		// trailing space included, and the rest stays in the stream.
		assertEquals("( success ( 5 ) ) ", SVNAdapter.process(true, "( x ) ", out, in));
		assertEquals("( x ) ", out.toString());
		// With false nothing is sent, and the next item, "done ", is read from the same stream.
		assertEquals("done ", SVNAdapter.process(false, null, out, in));
		// A close before any open and a stream that ends inside an item both raise IOException.
		String[] broken = { ") ( success ) ", "( success ( 5 " };
		for (int i = 0; i < broken.length; i++) {
			try {
				SVNAdapter.process(false, null, out, new ByteArrayInputStream(broken[i].getBytes()));
				fail(broken[i]);
			} catch (IOException e) {
			}
		}
		try {
			// With true, a reply whose item is not a success is refused with an exception.
			SVNAdapter.process(true, null, out, new ByteArrayInputStream("( failure ) ".getBytes()));
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().endsWith("'s response is not success."));
		}
	}

	/**
	 * RFC 2104's second HMAC-MD5 test vector, and Test's copy gives the same bytes.
	 */
	public void testBuildChallengeReponse() throws Exception {
		byte[] challenge = "what do ya want for nothing?".getBytes();
		byte[] response = SVNAdapter.buildChallengeReponse(challenge, "ab", "Jefe");
		// 35 is the length of "ab", a space and 32 hex digits: 2 + 1 + 32.
		assertEquals("35:ab 750c783e6ab0b503eaa86e310a5db738 ", new String(response));
		assertEquals(new String(response), new String(Test.buildChallengeReponse(challenge, "ab", "Jefe")));
	}

	public void testResponseAndDateRules() {
		// 26710 is the value inside the inner list of the success reply.
		assertEquals("26710", SVNAdapter.getResponeValue("( success ( 26710 ) ) "));
		// The T, the fractional seconds and the Z are dropped.
		assertEquals("2010-03-21 10:11:12", SVNAdapter.getFormattedDate("2010-03-21T10:11:12.000000Z"));
		// yyyyMMdd and HHmmss become an ISO time with six zero microseconds and a Z, sent as a
		// protocol string of length 27: 10 + 1 + 8 + 1 + 6 + 1.
		assertEquals("27:2010-03-21T23:59:59.000000Z", SVNAdapter.getRevisionDate("20100321", "235959"));
		// The pattern is taken literally: as a regular expression, "((" would not even compile.
		assertEquals("x-y-", SVNAdapter.replace("x((y((", "((", "-"));
	}
}
