package pelmedor.stubs;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * Stand-in for Subclipse's Team > Update and Team > Commit... actions, which can't be had. It
 * updates, or commits with the message that it asks for, the working-copy files of the selected
 * resources through SVNKit, and then refreshes them. The user name and password are asked once
 * when the first action runs.
 */
public class TeamAction implements IObjectActionDelegate {
	private static ISVNAuthenticationManager authManager;
	private IStructuredSelection selection;
	private Shell shell;

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		shell = targetPart.getSite().getShell();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			this.selection = (IStructuredSelection) selection;
		}
	}

	private String ask(String title, String message, final int style) {
		InputDialog dialog = new InputDialog(shell, title, message, "", null) {
			protected int getInputTextStyle() {
				return SWT.SINGLE | SWT.BORDER | style;
			}
		};
		return dialog.open() == Window.OK ? dialog.getValue() : null;
	}

	public void run(IAction action) {
		try {
			Vector resources = new Vector();
			Vector files = new Vector();
			for (Iterator i = selection.iterator(); i.hasNext();) {
				IResource resource = (IResource) i.next();
				resources.add(resource);
				files.add(resource.getLocation().toFile());
			}
			File[] paths = (File[]) files.toArray(new File[0]);
			String message = null;
			if (action.getId().endsWith("commit")) {
				// Subclipse's own Commit action opens its commit dialog listing the resources;
				// this stub asks only for a message in an input dialog, and Cancel ends the
				// action.
				message = ask("Commit", "Enter a comment for the commit", SWT.NONE);
				if (message == null) return;
			}
			if (authManager == null) {
				String name = ask("Subversion", "User name", SWT.NONE);
				String password = ask("Subversion", "Password", SWT.PASSWORD);
				if (name == null || password == null) return;
				authManager = new BasicAuthenticationManager(name, password);
			}
			SVNClientManager manager = SVNClientManager.newInstance(
					SVNWCUtil.createDefaultOptions(true), authManager);
			try {
				if (message == null) {
					manager.getUpdateClient().doUpdate(paths, SVNRevision.HEAD,
							SVNDepth.INFINITY, false, false);
				} else {
					manager.getCommitClient().doCommit(paths, false, message, null,
							null, false, false, SVNDepth.INFINITY);
				}
			} finally {
				manager.dispose();
			}
			for (int i = 0; i < resources.size(); i++) {
				((IResource) resources.get(i)).refreshLocal(IResource.DEPTH_INFINITE, null);
			}
		} catch (Exception e) {
			if (e instanceof SVNAuthenticationException) authManager = null;
			MessageDialog.openError(shell, "Subversion", e.getMessage());
		}
	}
}
