/*
 * Builds an Eclipse view where the user enters a Subversion URL, credentials and a day range, runs
 * a search through SVN, and lists each changed path of the returned revisions as one table row.
 * The search button runs a progress dialog that calls SVN.search and then SVN.getLastRevision,
 * refills the shared table and updates the two status labels. Double-clicking a row, or choosing
 * the Open action from the context menu, pull-down or toolbar, maps the row's path to a workspace
 * project and file and opens it in an editor. Failures on either route are shown in an information
 * dialog.
 */
package pelmedor.views;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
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
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.DrillDownAdapter;
import org.eclipse.ui.part.ViewPart;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;

public class PelmedorView extends ViewPart {

	/**
	 * Its control is the parent shell for message dialogs, the owner of the context menu and the
	 * target of setFocus.
	 */
	private TableViewer viewer;
	private DrillDownAdapter drillDownAdapter;
	private Action openAction;
	/**
	 * Shared by the double-click listener and openAction, so both open the first selected row in
	 * the same way.
	 */
	Action doubleClickAction;
	/**
	 * Filled only by the search handler; each row holds revision, type, date, author, path and
	 * message in that order, which doubleClickAction relies on when it reads column 4.
	 */
	Table table;
	private Label revisionLabel;
	private Label resultLabel;

	/**
	 * makeActions must run before the hook and contribute methods, because they add openAction and
	 * call doubleClickAction, which are null until it runs.
	 */
	public void createPartControl(Composite parent) {
		String currentDate = "";
		String url = "svn://203.0.113.10/dev/trunk";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
		// Prefills both date fields so a default search covers only today, in the yyyyMMdd form
		// SVN.search expects before it appends time digits.
		currentDate = simpleDateFormat.format(new Date());

		parent.setLayout(new BorderLayout());

		Composite composite = new Composite(parent, SWT.BORDER);
		composite.setLayout(new RowLayout(SWT.VERTICAL));
		composite.setLayoutData(new BorderLayout.BorderData(SWT.NONE));

		Group group = new Group(composite, SWT.SHADOW_IN);
		group.setText("svn information");
		group.setLayout(new RowLayout(SWT.VERTICAL));
		RowData rowData = new RowData();
		rowData.width = 400;
		group.setLayoutData(rowData);

		Composite composite2 = new Composite(group, SWT.NONE);
		composite2.setLayout(new RowLayout(SWT.HORIZONTAL));

		Label label = new Label(composite2, SWT.NONE);
		label.setText("URL");

		Text text = new Text(composite2, SWT.BORDER);
		text.setText(url);

		rowData = new RowData();
		rowData.width = 250;
		text.setLayoutData(rowData);

		Composite composite3 = new Composite(group, SWT.NONE);
		composite3.setLayout(new RowLayout(SWT.HORIZONTAL));
		label = new Label(composite3, SWT.CENTER);
		label.setText("Username");

		Text username = new Text(composite3, SWT.BORDER);

		rowData = new RowData();
		rowData.width = 100;
		username.setLayoutData(rowData);

		label = new Label(composite3, SWT.NONE);
		label.setText("Password");

		Text password = new Text(composite3, SWT.BORDER);
		// Masks typed characters; the plain text is still read with getText for the search.
		password.setEchoChar('*');

		rowData = new RowData();
		rowData.width = 100;
		password.setLayoutData(rowData);

		Group group2 = new Group(composite, SWT.SHADOW_IN);
		group2.setText("search");
		group2.setLayout(new RowLayout(SWT.VERTICAL));
		rowData = new RowData();
		rowData.width = 400;
		group2.setLayoutData(rowData);

		Composite composite4 = new Composite(group2, SWT.NONE);
		composite4.setLayout(new RowLayout(SWT.HORIZONTAL));
		label = new Label(composite4, SWT.NONE);
		label.setText("From");

		Text fromDate = new Text(composite4, SWT.BORDER);

		rowData = new RowData();
		rowData.width = 70;
		fromDate.setLayoutData(rowData);
		fromDate.setText(currentDate);

		label = new Label(composite4, SWT.NONE);
		label.setText("To");

		Text toDate = new Text(composite4, SWT.BORDER);

		rowData = new RowData();
		rowData.width = 70;
		toDate.setLayoutData(rowData);
		toDate.setText(currentDate);

		final Button onlyOwn = new Button(composite4, SWT.CHECK);
		onlyOwn.setText("Only own");
		// Checked by default, so a first search keeps only entries whose author equals the
		// Username field.
		onlyOwn.setSelection(true);

		final Button searchButton = new Button(composite4, SWT.PUSH);
		searchButton.setText("search");
		searchButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				// Blocks a second search while one is running; the finally block below re-enables
				// it on success or failure.
				searchButton.setEnabled(false);
				ProgressMonitorDialog dialog = new ProgressMonitorDialog(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow()
								.getShell());
				IRunnableWithProgress op = new IRunnableWithProgress() {
					public void run(final IProgressMonitor monitor) {
						final String message = "Searching svn log entries.";
						// The total is UNKNOWN because the number of log entries is not known
						// until the search returns.
						monitor.beginTask(message, IProgressMonitor.UNKNOWN);
						monitor.setTaskName(message);

						try {
							// Because dialog.run is called with fork false, this runnable executes
							// on the UI thread, which is what allows reading the text fields and
							// filling the table here.
							Vector<SVNLogEntry> logEntries = SVN.search(text
									.getText(), username.getText(), password
									.getText(), fromDate.getText(), toDate
									.getText(), onlyOwn.getSelection());
							// Old rows are cleared only after the search returns, so a failed
							// search leaves the previous results visible.
							table.removeAll();

							// Counts rows, that is changed paths, not revisions: one revision
							// touching three files adds 3.
							int resultCount = 0;
							for (int i = 0; i < logEntries.size(); i++) {
								SVNLogEntry logEntry = logEntries.get(i);
								Map changedPathsMap = logEntry
										.getChangedPaths();
								Set changedPathsSet = changedPathsMap.keySet();
								Iterator changedPaths = changedPathsSet
										.iterator();
								while (changedPaths.hasNext()) {
									// One table row per changed path; String.valueOf turns the
									// change-type char into the Type column text.
									SVNLogEntryPath entryPath = (SVNLogEntryPath) changedPathsMap
											.get(changedPaths.next());

									TableItem tableItem = new TableItem(table,
											SWT.NONE);
									tableItem
											.setText(new String[] {
													String.valueOf(logEntry
															.getRevision()),
													String.valueOf(entryPath
															.getType()),
													new SimpleDateFormat(
															"yyyy-MM-dd HH:mm:ss")
															.format(logEntry
																	.getDate()),
													logEntry.getAuthor(),
													entryPath.getPath(),
													logEntry.getMessage() });
									resultCount++;
								}
							}

							// Opens a separate session after the search to report the repository's
							// newest revision.
							long revision = SVN.getLastRevision(text.getText(),
									username.getText(), password.getText());
							revisionLabel.setText(new StringBuffer(
									"The last revision is ").append(revision)
									.toString());
							resultLabel
									.setText(new StringBuffer(
											"The searched revisions is ")
											.append(resultCount).toString());
						} catch (final Exception ex) {
							// Any failure of the search, the revision lookup or the table fill is
							// printed and shown to the user.
							ex.printStackTrace();
							showMessage(ex.getMessage());
						} finally {
							monitor.done();
							searchButton.setEnabled(true);
						}
					}
				};

				try {
					// Not forked and not cancelable, so the runnable blocks the UI thread until it
					// finishes.
					dialog.run(false, false, op);
				} catch (Exception ex) {
					// Catches exceptions thrown by dialog.run itself rather than those handled
					// inside the runnable.
					showMessage(ex.getMessage());
				}
			}
		});

		// composite4 is reused as the name of a new row below the groups that holds the revision
		// label.
		composite4 = new Composite(composite, SWT.NONE);
		composite4.setLayout(new RowLayout(SWT.HORIZONTAL));
		revisionLabel = new Label(composite4, SWT.NONE);
		rowData = new RowData();
		rowData.width = 300;
		revisionLabel.setLayoutData(rowData);

		composite4 = new Composite(composite, SWT.NONE);
		composite4.setLayout(new RowLayout(SWT.HORIZONTAL));
		resultLabel = new Label(composite4, SWT.NONE);
		rowData = new RowData();
		rowData.width = 300;
		resultLabel.setLayoutData(rowData);

		viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);

		table = viewer.getTable();
		table.setLayoutData(new BorderLayout.BorderData(2));
		table.setLinesVisible (true);
		table.setHeaderVisible (true);

		// Column order here must match the array passed to setText in the search handler and index
		// 4 read in doubleClickAction.
		TableColumn column = new TableColumn (table, SWT.LEFT);
		column.setText("Revision");
		column.setWidth(80);
		
		column = new TableColumn(table, SWT.LEFT);
		column.setText("Type");
		column.setWidth(60);
		
		column = new TableColumn(table, SWT.LEFT);
		column.setText("Date");
		column.setWidth(150);
		
		column = new TableColumn(table, SWT.LEFT);
		column.setText("Author");
		column.setWidth(120);
		
		column = new TableColumn(table, SWT.LEFT);
		column.setText("Path");
		column.setWidth(500);
	
		column = new TableColumn(table, SWT.LEFT);
		column.setText("Message");
		column.setWidth(300);
	
		makeActions();
		hookContextMenu();
		hookDoubleClickAction();
		contributeToActionBars();
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// Clears the menu each time it opens so fillContextMenu rebuilds it through the listener
		// below.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				PelmedorView.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registering the manager with the viewer lets other plug-ins add items to the Additions
		// group for this selection.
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

	private void makeActions() {
		// Delegates to doubleClickAction so the menu, toolbar and double-click share one
		// implementation.
		openAction = new Action() {
			public void run() {
				doubleClickAction.run();
			}
		};
		openAction.setText("Open");
		openAction.setToolTipText("Open selected file");
		openAction.setImageDescriptor(PlatformUI.getWorkbench()
				.getSharedImages().getImageDescriptor(
						ISharedImages.IMG_OBJS_INFO_TSK));

		doubleClickAction = new Action() {
			public void run() {
				try{
				// Only the first selected row is used even though the table allows multiple
				// selection.
				TableItem[] selection = table.getSelection();
				if (selection != null && selection.length > 0){
					String resource = selection[0].getText(4);
					IWorkbenchPage page = getSite().getPage();
	
					// the third path segment is the project, the rest is the file inside it
					String[] token = resource.split("/");
					String path = "";
					String projectName = token[2];
	
					for (int i = 3 ; i < token.length ; i++) {
						path += ("/" + token[i]);
					}
	
					IWorkspaceRoot workspaceRoot = ResourcesPlugin
							.getWorkspace().getRoot();
					IProject currentProject = workspaceRoot
							.getProject(projectName);
	
					// The path is resolved relative to the named project; if the project or file
					// is not in the workspace, openEditor fails and the message is shown.
					IFile target = currentProject.getFile(path);
					IDE.openEditor(page, target);
				}
				} catch(Exception e) {
					showMessage(e.getMessage());
				}
			}
		};
	}

	private void hookDoubleClickAction() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				doubleClickAction.run();
			}
		});
	}

	/**
	 * Used by the search handler and doubleClickAction to report errors with the viewer's shell as
	 * parent.
	 */
	final void showMessage(String message) {
		MessageDialog.openInformation(viewer.getControl().getShell(),
				"Pelmedor View", message);
	}

	public void setFocus() {
		viewer.getControl().setFocus();
	}
}
