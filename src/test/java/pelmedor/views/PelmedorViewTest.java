package pelmedor.views;

import java.util.Vector;

import junit.framework.TestCase;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;

/**
 * Pelmedor View in the workbench, run by WorkbenchTests.
 */
public class PelmedorViewTest extends TestCase {
	private PelmedorView view;
	private Vector fields;
	private Button onlyOwn;
	private Button search;

	protected void setUp() throws Exception {
		final String url = SVNServe.start();
		view = (PelmedorView) WorkbenchTests.ui(() -> WorkbenchTests.page().showView(
				"pelmedor.views.PelmedorView"));
		WorkbenchTests.ui(() -> {
			fields = WorkbenchTests.widgets(view.table.getParent(), Text.class);
			Vector buttons = WorkbenchTests.widgets(view.table.getParent(), Button.class);
			onlyOwn = (Button) buttons.get(0);
			search = (Button) buttons.get(1);
			((Text) fields.get(0)).setText(url);
			((Text) fields.get(1)).setText("devuser");
			((Text) fields.get(2)).setText(SVNServe.PASSWORD);
			// From goes back to today's date, which To still holds, after the bad date of testSearch.
			((Text) fields.get(3)).setText(((Text) fields.get(4)).getText());
			return null;
		});
	}

	private void search() throws Exception {
		WorkbenchTests.press(search, SWT.Selection, false);
		assertTrue((Boolean) WorkbenchTests.ui(() -> search.isEnabled()));
	}

	private String labels() throws Exception {
		return (String) WorkbenchTests.ui(() -> {
			Vector labels = WorkbenchTests.widgets(view.table.getParent(), Label.class);
			return ((Label) labels.get(labels.size() - 2)).getText() + "/"
					+ ((Label) labels.get(labels.size() - 1)).getText();
		});
	}

	/**
	 * devuser's revisions 1 (four paths), 3 and 4 (one path each) give six rows; so does the
	 * repository's root, whose revision 0 has no author. With Only own off, otheruser's revision 2
	 * adds one.
	 */
	public void testSearch() throws Exception {
		search();
		assertEquals("The last revision is 4/The searched revisions is 6", labels());
		assertEquals("3", WorkbenchTests.ui(() -> view.table.getItem(4).getText(0)));
		assertEquals("M", WorkbenchTests.ui(() -> view.table.getItem(4).getText(1)));
		assertEquals("/trunk/ProjA/a.txt", WorkbenchTests.ui(() -> view.table.getItem(4).getText(4)));
		assertEquals("edit a", WorkbenchTests.ui(() -> view.table.getItem(4).getText(5)));
		WorkbenchTests.ui(() -> {
			((Text) fields.get(0)).setText(SVNServe.start().replace("/trunk", ""));
			return null;
		});
		WorkbenchTests.press(search, SWT.Selection, true);
		WorkbenchTests.waitFor(() -> search.isEnabled());
		assertEquals("The last revision is 4/The searched revisions is 6", labels());
		WorkbenchTests.ui(() -> {
			onlyOwn.setSelection(false);
			return null;
		});
		search();
		assertEquals("The last revision is 4/The searched revisions is 7", labels());
		assertEquals("otheruser", WorkbenchTests.ui(() -> view.table.getItem(4).getText(3)));

		WorkbenchTests.ui(() -> {
			((Text) fields.get(3)).setText("2026x");
			return null;
		});
		WorkbenchTests.press(search, SWT.Selection, true);
		assertTrue(WorkbenchTests.answer("Pelmedor View", null).startsWith("Unparseable date"));
		WorkbenchTests.waitFor(() -> search.isEnabled());
		assertEquals(7, WorkbenchTests.ui(() -> view.table.getItemCount()));
	}

	/**
	 * Selects the row of the path and opens it by double-click or by the Open action of the
	 * view's toolbar. Returns the name of the active editor, when the press is not left for later.
	 */
	private String openRow(final String path, final boolean doubleClick, boolean later) throws Exception {
		WorkbenchTests.ui(() -> {
			WorkbenchTests.page().closeAllEditors(false);
			for (int i = 0; i < view.table.getItemCount(); i++) {
				if (view.table.getItem(i).getText(4).equals(path)) view.table.setSelection(i);
			}
			if (!doubleClick) {
				((ActionContributionItem) view.getViewSite().getActionBars().getToolBarManager()
						.getItems()[0]).getAction().run();
			}
			return null;
		});
		if (doubleClick) WorkbenchTests.press(view.table, SWT.DefaultSelection, later);
		if (later) return null;
		return (String) WorkbenchTests.ui(() -> {
			IEditorPart editor = WorkbenchTests.page().getActiveEditor();
			return editor == null ? null : editor.getEditorInput().getName();
		});
	}

	public void testOpen() throws Exception {
		WorkbenchTests.project();
		search();
		assertEquals("a.txt", openRow("/trunk/ProjA/a.txt", true, false));
		assertEquals("b.txt", openRow("/trunk/ProjA/b.txt", false, false));
		openRow("/trunk", true, true);
		assertEquals("Index 2 out of bounds for length 2", WorkbenchTests.answer("Pelmedor View", null));
	}
}
