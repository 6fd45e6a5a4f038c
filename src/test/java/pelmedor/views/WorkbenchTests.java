package pelmedor.views;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.Callable;

import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * The harness of the views' tests, inside the workbench that bin/start launches with this
 * fragment. The tests run on this thread and reach the widgets on the UI thread. A press that
 * opens a modal dialog runs later on the UI thread, so the tests can answer the dialog.
 */
public class WorkbenchTests implements IStartup {
	private static final String[][] TESTS = { { "PelmedorViewTest", "testSearch", "testOpen" },
			{ "PelmedorSynchronizeViewTest", "testSearch", "testUpdate", "testCommit", "testOpen" } };

	public void earlyStartup() {
		TestSuite suite = new TestSuite();
		try {
			for (int i = 0; i < TESTS.length; i++) {
				Class test = Class.forName("pelmedor.views." + TESTS[i][0]);
				for (int j = 1; j < TESTS[i].length; j++) {
					suite.addTest(TestSuite.createTest(test, TESTS[i][j]));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		TestResult result = junit.textui.TestRunner.run(suite);
		System.exit(result.wasSuccessful() && suite.countTestCases() > 0 ? 0 : 1);
	}

	public static Object ui(final Callable task) throws Exception {
		final Object[] result = new Object[2];
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				try {
					result[0] = task.call();
				} catch (Exception e) {
					result[1] = e;
				}
			}
		});
		if (result[1] != null) throw (Exception) result[1];
		return result[0];
	}

	public static IWorkbenchPage page() throws Exception {
		return (IWorkbenchPage) ui(() -> PlatformUI.getWorkbench().getWorkbenchWindows()[0]
				.getActivePage());
	}

	public static void waitFor(Callable condition) throws Exception {
		for (int i = 0; !Boolean.TRUE.equals(ui(condition)); i++) {
			if (i == 300) throw new Exception("timed out: " + condition);
			Thread.sleep(100);
		}
	}

	/**
	 * Sends the event to the control on the UI thread, as a click or double-click does, and
	 * returns when its listeners have. Where they open a modal dialog, press it later and answer;
	 * then it returns when they have begun, as a later call of ui() may run before them.
	 */
	public static void press(final Control control, final int event, boolean later) throws Exception {
		if (later) {
			final boolean[] begun = new boolean[1];
			Display.getDefault().asyncExec(() -> {
				begun[0] = true;
				control.notifyListeners(event, null);
			});
			waitFor(() -> begun[0]);
		} else {
			ui(() -> {
				control.notifyListeners(event, null);
				return null;
			});
		}
	}

	/**
	 * Waits for the modal dialog with this title, types the input into its text field when there
	 * is one, presses its default button and returns the text of its labels.
	 */
	public static String answer(final String title, final String input) throws Exception {
		final Shell[] dialog = new Shell[1];
		waitFor(() -> {
			Shell[] shells = Display.getDefault().getShells();
			for (int i = 0; i < shells.length; i++) {
				if (shells[i].isVisible() && title.equals(shells[i].getText())) dialog[0] = shells[i];
			}
			return dialog[0] != null;
		});
		String text = (String) ui(() -> {
			StringBuffer labelText = new StringBuffer();
			Vector labels = widgets(dialog[0], Label.class);
			for (int i = 0; i < labels.size(); i++) labelText.append(((Label) labels.get(i)).getText());
			Vector fields = widgets(dialog[0], Text.class);
			if (input != null) ((Text) fields.get(0)).setText(input);
			Button ok = dialog[0].getDefaultButton();
			Display.getDefault().asyncExec(() -> ok.notifyListeners(SWT.Selection, null));
			return labelText.toString();
		});
		waitFor(() -> dialog[0].isDisposed());
		return text;
	}

	/**
	 * The controls of the type below the composite, in the order that they were made.
	 */
	public static Vector widgets(Composite composite, Class type) {
		Vector result = new Vector();
		Control[] children = composite.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (type.isInstance(children[i])) result.add(children[i]);
			if (children[i] instanceof Composite) result.addAll(widgets((Composite) children[i], type));
		}
		return result;
	}

	/**
	 * The workspace project ProjA, a working copy of /trunk/ProjA made on first use.
	 */
	public static IProject project() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("ProjA");
		if (!project.exists()) {
			File dir = new File(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile(), "ProjA");
			SVNServe.svn(dir.getParentFile(), "checkout", SVNServe.start() + "/ProjA", dir.getPath());
			project.create(null);
			project.open(null);
		}
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		return project;
	}
}
