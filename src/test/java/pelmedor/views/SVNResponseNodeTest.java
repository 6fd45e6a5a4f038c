/*
 * Checks that getContent returns the text inside the first parenthesised group, keeping nested
 * groups.
 */
package pelmedor.views;

import junit.framework.TestCase;

public class SVNResponseNodeTest extends TestCase {
	
	public void test() {
		SVNResponseNode target = new SVNResponseNode();
		String value = target.getContent("3213( 31321(2)342432(3))3213q(213)");
		System.out.println(value);
		// The outer pair is dropped, while the leading space and the inner "(2)" and "(3)" are
		// kept.
		assertEquals(" 31321(2)342432(3)", value);
	}
	
}
