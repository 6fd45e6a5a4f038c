/*
 * Drives the synchronize view of the workspace project ProjA through its three buttons and its
 * table, and checks the working copy and the repository afterwards. Each test builds on the files
 * that the one before it left behind. testSearch makes the local changes, testUpdate merges a
 * change from elsewhere into them, and testCommit sends them to the server. The tests reach
 * widgets only through WorkbenchTests.ui or press.
 */
package pelmedor.views;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import junit.framework.TestCase;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;

/**
 * Pelmedor Synchronize View in the workbench, run by WorkbenchTests in the order search, update,
 * commit, open. Update and commit go through the stand-in for the Team actions in stubs/.
 */
public class PelmedorSynchronizeViewTest extends TestCase {
	private PelmedorSynchronizeView view;
	private IProject project;
	private File dir;
	/**
	 * The view's buttons in the order they were made: 0 searches, 1 updates and 2 commits.
	 */
	private Vector buttons;

	protected void setUp() throws Exception {
		project = WorkbenchTests.project();
		dir = project.getLocation().toFile();
		view = (PelmedorSynchronizeView) WorkbenchTests.ui(() -> WorkbenchTests.page().showView(
				"pelmedor.views.PelmedorSynchronizeView"));
		buttons = (Vector) WorkbenchTests.ui(() -> WorkbenchTests.widgets(view.table.getParent(),
				Button.class));
	}

	/**
	 * The search opens a modal "Pelmedor View" message, so it is pressed later and answered. The
	 * result is that message followed by one "|name status path" entry per row, for example
	 * "|ProjA modified /ProjA/a.txt".
	 */
	private String search() throws Exception {
		WorkbenchTests.press((Button) buttons.get(0), SWT.Selection, true);
		String message = WorkbenchTests.answer("Pelmedor View", null);
		return message + WorkbenchTests.ui(() -> {
			StringBuffer rows = new StringBuffer();
			for (int i = 0; i < view.table.getItemCount(); i++) {
				rows.append("|").append(view.table.getItem(i).getText(0)).append(" ")
						.append(view.table.getItem(i).getText(1)).append(" ")
						.append(view.table.getItem(i).getText(2));
			}
			return rows.toString();
		});
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	public void testSearch() throws Exception {
		// A line put above a.txt's first line makes the file differ from the repository, and c.txt
		// is scheduled for addition. The refresh lets the workspace see both before the search
		// runs.
		SVNServe.write(new File(dir, "a.txt"), "zero\n" + read(new File(dir, "a.txt")));
		SVNServe.write(new File(dir, "c.txt"), "c\n");
		SVNServe.svn(dir, "add", "c.txt");
		project.refreshLocal(IProject.DEPTH_INFINITE, null);
		String result = search();
		// The two rows may come in either order, hence the alternation. Only the characters of the
		// elapsed time are checked, not its value.
		assertTrue(result, result.matches("Elapsed time is [0-9a-z ]+"
				+ "\\|ProjA (modified /ProjA/a.txt\\|ProjA added /ProjA/c.txt|added /ProjA/c.txt\\|ProjA modified /ProjA/a.txt)"));
	}

	/**
	 * Another working copy commits a line at the end of a.txt; the update merges it below the
	 * project's own edit at the top.
	 */
	public void testUpdate() throws Exception {
		// A second working copy under SVNServe.root, made with devuser's login, so the change
		// reaches the repository while ProjA's own edit stays uncommitted.
		File other = new File(SVNServe.root, "other");
		SVNServe.svn(SVNServe.root, "checkout", SVNServe.start() + "/ProjA", other.getPath());
		SVNServe.write(new File(other, "a.txt"), read(new File(other, "a.txt")) + "five\n");
		SVNServe.svn(other, "commit", "-m", "five", "a.txt");
		search();
		final Button update = (Button) buttons.get(1);
		WorkbenchTests.press(update, SWT.Selection, true);
		// The stub's update asks for the login on its first run, first the user name and then the
		// password, in two "Subversion" dialogs.
		WorkbenchTests.answer("Subversion", "devuser");
		WorkbenchTests.answer("Subversion", SVNServe.PASSWORD);
		// The test counts the update as done once its button is enabled again.
		WorkbenchTests.waitFor(() -> update.isEnabled());
		// "zero" is testSearch's local edit, one to four come from revisions 1 and 3, and five
		// comes from the other working copy.
		assertEquals("zero\none\ntwo\nthree\nfour\nfive\n", read(new File(dir, "a.txt")));
	}

	public void testCommit() throws Exception {
		search();
		final Button commit = (Button) buttons.get(2);
		WorkbenchTests.press(commit, SWT.Selection, true);
		// Only the message is asked for here: TeamAction keeps the login from testUpdate in a
		// static field.
		WorkbenchTests.answer("Commit", "from the view");
		WorkbenchTests.waitFor(() -> commit.isEnabled());
		// With -v the log of HEAD lists the changed paths, which never begin the output, so a
		// match gives an index above 0.
		String log = SVNServe.svn(dir, "log", "-v", "-r", "HEAD", SVNServe.start());
		assertTrue(log, log.indexOf("M /trunk/ProjA/a.txt") > 0);
		assertTrue(log, log.indexOf("A /trunk/ProjA/c.txt") > 0);
		assertTrue(log, log.indexOf("from the view") > 0);
	}

	public void testOpen() throws Exception {
		// Both files are edited after testCommit so that the search lists them again. The first
		// row then opens by the table's default selection, as a double-click does.
		SVNServe.write(new File(dir, "b.txt"), "b edited\n");
		SVNServe.write(new File(dir, "a.txt"), "a edited\n");
		project.refreshLocal(IProject.DEPTH_INFINITE, null);
		search();
		WorkbenchTests.ui(() -> {
			WorkbenchTests.page().closeAllEditors(false);
			view.table.setSelection(0);
			return null;
		});
		WorkbenchTests.press(view.table, SWT.DefaultSelection, false);
		assertEquals(1, WorkbenchTests.ui(() -> WorkbenchTests.page().getEditorReferences().length));
		WorkbenchTests.ui(() -> {
			// With both rows selected, the first toolbar action opens an editor for each.
			view.table.selectAll();
			((ActionContributionItem) view.getViewSite().getActionBars().getToolBarManager()
					.getItems()[0]).getAction().run();
			return null;
		});
		assertEquals(2, WorkbenchTests.ui(() -> WorkbenchTests.page().getEditorReferences().length));
	}
}
