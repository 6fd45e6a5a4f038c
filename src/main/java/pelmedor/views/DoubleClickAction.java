/*
 * Opens an editor for every row selected in the view's table, rebuilding each workspace file from
 * the row's project column and path column. The first failure ends the loop, and its message is
 * shown in a dialog.
 */
package pelmedor.views;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.ide.IDE;

final class DoubleClickAction extends Action {
	final PelmedorSynchronizeView view;
	DoubleClickAction(PelmedorSynchronizeView view) {
		this.view = view;
	}

	public void run() {
		try {
			TableItem[] item = view.table.getSelection();
			IWorkbenchPage page = view.getSite().getPage();
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			if (item != null && item.length > 0) {
				for (int i = 0; i < item.length; i++) {
					String projectName = item[i].getText(0);
					// Column 2 holds the full path, such as /proj/src/A.java. getFile drops the
					// project segment to give /src/A.java, which the project then resolves.
					String filename = view.getFile(item[i].getText(2));
					IProject project = root.getProject(projectName);
					IFile file = project.getFile(filename);
					IDE.openEditor(page, file);
				}
			}
		} catch (Exception e) {
			view.showMessage(e.getMessage());
		}
	}
}
