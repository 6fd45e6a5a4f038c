/*
 * Shows a workspace view listing Subversion working-copy files whose local status is added,
 * conflicted, deleted, modified or obstructed, and lets the user open, update or commit them. The
 * search button builds an SVNStatusClient into the shared client field. It then walks every
 * project that has a .svn folder through check and addFile, collecting resource and status pairs
 * that become table rows of project, status and full path. Update and commit gather resources from
 * those rows and hand them to MenuExecutor with Team menu labels. Open, the context menu and
 * double-click all run DoubleClickAction, which reads the same row columns back.
 */
package pelmedor.views;

import java.util.Vector;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.DrillDownAdapter;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.views.navigator.IResourceNavigator;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.wc.ISVNOptions;
import org.tmatesoft.svn.core.wc.SVNStatusClient;
import org.tmatesoft.svn.core.wc.SVNStatusType;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class PelmedorSynchronizeView extends ViewPart {
	private TableViewer viewer;
	/**
	 * Package-visible so DoubleClickAction can read the selection. The columns are project name,
	 * status text and full path, and each row's data is its IResource.
	 */
	Table table;

	private DrillDownAdapter drillDownAdapter;
	private Action openAction;
	/**
	 * Package-visible because OpenAction delegates to it.
	 */
	Action doubleClickAction;
	/**
	 * Created afresh by the search and update handlers. addFile reads it, so check needs one of
	 * them to have set it first.
	 */
	private SVNStatusClient client;

	/**
	 * Depth-first walk that adds each qualifying folder and file to result as an Object[] of
	 * resource and status. Folders named .svn or classes are skipped together with their whole
	 * subtree, and files ending in .class, .gif or .jpg are ignored. A kept folder is
	 * status-checked itself before its members are visited.
	 */
	public void check(IProject project, IResource[] list, Vector result,
			IProgressMonitor monitor) throws Exception {
		for (int i = 0; i < list.length; i++) {
			monitor.subTask(new StringBuffer().append("searching \"").append(
					list[i].getFullPath()).append("\"").toString());
			if (list[i].getType() == IResource.FOLDER) {
				if (!list[i].getName().equals(".svn")
						&& !list[i].getName().equals("classes")) {
					addFile(result, list[i]);
					check(project, ((IFolder) list[i]).members(), result, monitor);
				}
			} else if (list[i].getType() == IResource.FILE) {
				if (!list[i].getName().endsWith(".class")
						&& !list[i].getName().endsWith(".gif")
						&& !list[i].getName().endsWith(".jpg")) {
					addFile(result, list[i]);
				}
			}
		}
	}

	/**
	 * Asks for the local status of one resource without contacting the repository (remote is
	 * false) and keeps it only for the five listed states, so unmodified, unversioned or ignored
	 * entries never reach the table. A resource whose status lookup throws is left out without
	 * notice.
	 */
	private void addFile(Vector result, IResource resource) {
		try {
			SVNStatusType type = client.doStatus(
					resource.getLocation().toFile(), false).getNodeStatus();
			if (type == SVNStatusType.STATUS_ADDED
					|| type == SVNStatusType.STATUS_CONFLICTED
					|| type == SVNStatusType.STATUS_DELETED
					|| type == SVNStatusType.STATUS_MODIFIED
					|| type == SVNStatusType.STATUS_OBSTRUCTED) {
				result.add(new Object[] { resource, type });
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Formats a duration by taking off whole minutes, then whole seconds, and recursing on a
	 * non-zero remainder. For example, 61500 gives 1min 1sec 500ms and 125000 gives 2mins 5secs. A
	 * plural s is added only for counts above 1.
	 */
	public String getElpasedTime(long milli) {
		if (milli < 1000) {
			return new StringBuffer().append(milli).append("ms").toString();
		} else if (milli < 1000 * 60) {
			long currentMilli = milli % 1000;
			long currentSec = milli / 1000;
			String value = new StringBuffer().append(currentSec).append("sec")
					.append(currentSec > 1 ? "s" : "").toString();
			if (currentMilli > 0) {
				value = new StringBuffer().append(value).append(" ").append(
						getElpasedTime(currentMilli)).toString();
			}
			return value;
		} else {
			long currentMillis = milli % (1000 * 60);
			long currentMin = milli / (1000 * 60);
			String value = new StringBuffer().append(currentMin).append("min")
					.append(currentMin > 1 ? "s" : "").toString();
			if (currentMillis > 0) {
				value = new StringBuffer().append(value).append(" ").append(
						getElpasedTime(currentMillis)).toString();
			}
			return value;
		}
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(Composite parent) {
		parent.setLayout(new BorderLayout());
		Composite headerComposite = new Composite(parent, SWT.NULL);
		headerComposite.setLayout(new RowLayout(SWT.HORIZONTAL));
		headerComposite.setLayoutData(new BorderLayout.BorderData(0));
		final Button searchButton = new Button(headerComposite, SWT.PUSH);
		searchButton.setText("search");
		searchButton.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				// The start time is taken before any work, so the elapsed time shown at the end
				// covers client setup as well as the walk.
				long start = System.currentTimeMillis();
				searchButton.setEnabled(false);
				// Old rows are removed first, so a rerun shows only the current result.
				table.removeAll();
				ISVNOptions options = SVNWCUtil.createDefaultOptions(true);
				// The status is read from the working copy; a login, where one is asked for, comes
				// from the user's Subversion configuration.
				ISVNAuthenticationManager auth = SVNWCUtil.createDefaultAuthenticationManager();
				client = new SVNStatusClient(auth, options);
				ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow()
								.getShell());
				IRunnableWithProgress progress = new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor) {
						IProject[] projects = ResourcesPlugin.getWorkspace()
								.getRoot().getProjects();
						Vector projectVector2 = new Vector();
						for (int i = 0; i < projects.length; i++) {
							// Only projects with a .svn folder at their root are searched, and the
							// others are dropped before the task is sized.
							IFolder folder = projects[i].getFolder(".svn");
							if (folder.exists()) {
								projectVector2.add(projects[i]);
							}
						}
						projects = (IProject[]) projectVector2
								.toArray(new IProject[0]);
						String taskName = "Searching files.";
						// One unit per project, matched by worked(1) after each project's walk.
						monitor.beginTask(taskName, projects.length);
						monitor.setTaskName(taskName);
						try {
							Vector result = new Vector();
							for (int i = 0; i < projects.length; i++) {
								IResource[] resources = projects[i].members();
								check(projects[i], resources, result, monitor);
								monitor.worked(1);
							}
							// Rows are built only after every project has been walked, so an
							// exception during the walk leaves the table empty.
							for (int i = 0; i < result.size(); i++) {
								Object[] item = (Object[]) result.get(i);
								IResource resource = (IResource) item[0];
								TableItem tableItem = new TableItem(table,
										SWT.NULL);
								tableItem.setData(resource);
								// This column order must stay in step with DoubleClickAction,
								// which reads columns 0 and 2, and with the update handler, which
								// reads column 1.
								tableItem.setText(new String[] {
										resource.getProject().getName(),
										item[1].toString(),
										resource.getFullPath().toString() });
							}
						} catch (Exception e) {
							e.printStackTrace();
							showMessage(e.getMessage());
						} finally {
							monitor.done();
							searchButton.setEnabled(true);
							// This runs in finally, so the elapsed-time dialog appears even after
							// an error dialog.
							showMessage(new StringBuffer().append(
									"Elapsed time is ").append(
									getElpasedTime(System.currentTimeMillis()
											- start)).toString());
						}
					}
				};
				try {
					// With fork false, the runnable runs on the UI thread, which lets it create
					// TableItems and re-enable the button directly. The second false makes it
					// non-cancelable.
					progressDialog.run(false, false, progress);
				} catch (Exception ex) {
					showMessage(ex.getMessage());
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		final Button updateButton = new Button(headerComposite, SWT.PUSH);
		updateButton.setText("update");
		updateButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				updateButton.setEnabled(false);
				ISVNOptions options = SVNWCUtil.createDefaultOptions(true);
				ISVNAuthenticationManager auth = SVNWCUtil.createDefaultAuthenticationManager();
				client = new SVNStatusClient(auth, options);
				try {
					IWorkbenchPage page = PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getActivePage();
					IResourceNavigator navigator = (IResourceNavigator) page
							.showView("org.eclipse.ui.views.ResourceNavigator");
					TableItem[] items = table.getItems();
					Vector resources = new Vector();
					for (int i = 0; i < items.length; i++) {
						// Only rows whose status column reads exactly modified are passed on.
						// Added, deleted, conflicted and obstructed rows are left out.
						if (items[i].getText(1).equals("modified")) {
							resources.add(items[i].getData());
						}
					}
					MenuExecutorChaine executorChain = new MenuExecutorChaine();
					MenuExecutor svnUpdate = new MenuExecutor();
					svnUpdate.setNavigator(navigator);
					svnUpdate.setResources((IResource[]) resources
							.toArray(new IResource[0]));
					svnUpdate.setCommandList(new String[] { "T&eam", "&Update" });
					svnUpdate.setCommandListKorean(new String[] { "\ud300(&E)",
							"&Update" });
					svnUpdate
							.setViewName("org.tigris.subversion.subclipse.ui.console.ConsoleView");
					executorChain.add(svnUpdate);
					// The chain holds only svnUpdate, so get(0) is that executor, and it receives
					// the button along with the resources.
					executorChain.get(0).execute(updateButton);
				} catch (Exception ex) {
					ex.printStackTrace();
					showMessage(ex.getStackTrace()[0].toString());
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		final Button commitButton = new Button(headerComposite, SWT.PUSH);
		commitButton.setText("commit");
		commitButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				commitButton.setEnabled(false);
				try {
					IWorkbenchPage page = PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getActivePage();
					IResourceNavigator navigator = (IResourceNavigator) page
							.showView("org.eclipse.ui.views.ResourceNavigator");
					TableItem[] items = table.getItems();
					Vector resources = new Vector();
					// Unlike update, commit takes every row regardless of its status.
					for (int i = 0; i < items.length; i++) {
						resources.add(items[i].getData());
					}
					MenuExecutorChaine executorChain = new MenuExecutorChaine();
					MenuExecutor svnCommit = new MenuExecutor();
					svnCommit.setNavigator(navigator);
					svnCommit.setResources((IResource[]) resources
							.toArray(new IResource[0]));
					svnCommit.setCommandList(new String[] { "T&eam", "&Commit..." });
					svnCommit.setCommandListKorean(new String[] { "\ud300(&E)", "&Commit..." });
					svnCommit
							.setViewName("org.tigris.subversion.subclipse.ui.console.ConsoleView");
					executorChain.add(svnCommit);
					executorChain.get(0).execute(commitButton);
				} catch (Exception ex) {
					ex.printStackTrace();
					showMessage(ex.getStackTrace()[0].toString());
				} finally {
					updateButton.setEnabled(true);
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});


		// MULTI allows several rows to be selected, and DoubleClickAction opens each of them.
		viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.FULL_SELECTION);

		table = viewer.getTable();
		table.setLayoutData(new BorderLayout.BorderData(2));
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		TableColumn column = new TableColumn(table, SWT.LEFT);
		column.setText("Project");
		column.setWidth(200);
		column = new TableColumn(table, SWT.LEFT);
		column.setText("Status");
		column.setWidth(100);
		column = new TableColumn(table, SWT.LEFT);
		column.setText("File name");
		column.setWidth(400);
		// makeActions must run before the hook and contribute calls, because they add openAction
		// and invoke doubleClickAction.
		makeActions();
		hookContextMenu();
		hookDoubleClickAction();
		contributeToActionBars();
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is cleared each time it opens and is refilled by fillContextMenu.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				PelmedorSynchronizeView.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, viewer);
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalPullDown(IMenuManager manager) {
		manager.add(openAction);
	}

	private void fillContextMenu(IMenuManager manager) {
		manager.add(openAction);
		// Other plug-ins can contribute their actions here
		manager.add(new Separator("Additions"));
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(openAction);
	}

	/**
	 * Turns a workspace full path into a project-relative one by dropping the empty leading token
	 * and the project name. /proj/src/A.java splits into "", proj, src and A.java, and rebuilding
	 * from index 2 gives /src/A.java. A path with only a project segment yields an empty string.
	 */
	final String getFile(String fullPath) {
		String[] token = fullPath.split("/");
		String filename = "";
		for (int j = 2; j < token.length; j++) {
			filename = new StringBuffer().append(filename).append("/").append(
					token[j]).toString();
		}
		return filename;
	}

	private void makeActions() {
		openAction = new OpenAction(this);
		openAction.setText("Open");
		openAction.setToolTipText("Open selected file");
		openAction.setImageDescriptor(PlatformUI.getWorkbench()
				.getSharedImages().getImageDescriptor(
						ISharedImages.IMG_OBJS_INFO_TSK));
		doubleClickAction = new DoubleClickAction(this);
	}

	private void hookDoubleClickAction() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				doubleClickAction.run();
			}
		});
	}

	/**
	 * Uses the table's shell, so it needs createPartControl to have run.
	 */
	final void showMessage(String message) {
		MessageDialog.openInformation(viewer.getControl().getShell(),
				"Pelmedor View", message);
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		viewer.getControl().setFocus();
	}

}
