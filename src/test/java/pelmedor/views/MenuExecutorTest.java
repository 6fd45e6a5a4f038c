/*
 * Checks that MenuExecutor and PelmedorSynchronizeView turn milliseconds into the same text, and
 * that MenuExecutor joins its menu labels with "->" after dropping their "&" markers.
 */
package pelmedor.views;

import junit.framework.TestCase;

public class MenuExecutorTest extends TestCase {

	public void testElapsedTimeInBothClasses() {
		// 61500 ms is 1 min, 1 sec and 500 ms; a whole second prints no ms part, 2000 takes the
		// plural "secs", and 7200000 stays 120 mins with no larger unit.
		long[] millis = { 999, 1000, 2000, 61500, 7200000 };
		String[] texts = { "999ms", "1sec", "2secs", "1min 1sec 500ms", "120mins" };
		MenuExecutor executor = new MenuExecutor();
		PelmedorSynchronizeView view = new PelmedorSynchronizeView();
		for (int i = 0; i < millis.length; i++) {
			assertEquals(texts[i], executor.getElpasedTime(millis[i]));
			assertEquals(texts[i], view.getElpasedTime(millis[i]));
		}
	}

	public void testCommandListToString() {
		MenuExecutor executor = new MenuExecutor();
		// A list never set and an empty list both give null, not an empty string.
		assertNull(executor.commandListToString());
		executor.setCommandList(new String[0]);
		assertNull(executor.commandListToString());
		executor.setCommandList(new String[] { "&Update" });
		assertEquals("Update", executor.commandListToString());
		executor.setCommandList(new String[] { "T&eam", "&Commit..." });
		assertEquals("Team->Commit...", executor.commandListToString());
		assertEquals("a-b-", executor.replace("a&&b&&", "&&", "-"));
	}
}
