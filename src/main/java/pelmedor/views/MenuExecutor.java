/*
 * Drives a navigator tree's context menu from code: it selects the given resources, opens the
 * tree's popup menu and, once the menu reports it is shown, walks nested items by label and runs
 * the action of the last one. Executors are linked through next, so each one starts the following
 * one only after its own action has run. The last one re-enables the button passed along. Each
 * step's elapsed time is appended as text to that executor's own buffer.
 */
package pelmedor.views;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.navigator.IResourceNavigator;

public class MenuExecutor {
	private IResourceNavigator navigator;
	private IResource[] resources;
	private String[] commandList;
	private String[] commandListKorean;
	private MenuExecutor next;
	private MenuExecutor parent;
	/**
	 * Holds only this executor's own timing line, read back through getMessage.
	 */
	private StringBuffer buffer=new StringBuffer();
	private String viewName;
	private long elapsedMillis;
	private int index;
	/**
	 * Takes the largest unit and recurses on the remainder; 61500 gives 1 min with 1500 left,
	 * which gives "1sec 500ms", so the result is "1min 1sec 500ms", while exactly 60000 gives just
	 * "1min".
	 */
	public String getElpasedTime(long milli)
	{
		if(milli<1000)
		{
			return  new StringBuffer(String.valueOf(milli)).append("ms").toString();
		}
		else if(milli<60000)
		{
			long currentMilli=milli%1000;
			long currentSec=milli/1000;
			// The plural "s" is added only for counts above 1.
			String value=new StringBuffer(String.valueOf(currentSec)).append("sec").append(currentSec>1?"s":"").toString();
			if(currentMilli>0)
			{
				value=new StringBuffer(value).append(" ").append(getElpasedTime(currentMilli)).toString();
			}
			return value;
		}
		else
		{
			long currentMillis=milli%60000;
			long currentMin=milli/60000;
			String value=new StringBuffer(String.valueOf(currentMin)).append("min").append(currentMin>1?"s":"").toString();
			if(currentMillis>0)
			{
				value=new StringBuffer(value).append(" ").append(getElpasedTime(currentMillis)).toString();
			}
			return value;
		}
	}
	/**
	 * String replacer
	 */
	public String replace(String value,String src,String dest)
	{
		// Copies the text between matches left to right and puts dest in place of each occurrence
		// of src; "&Open" with "&" and "" gives "Open", and null input returns null.
		if(value==null) return null;
		int start=0;
		int end=0;
		StringBuffer buffer=new StringBuffer();
		boolean isOK=true;
		while(isOK)
		{
			end=value.indexOf(src,start);
			if(end==-1)
			{
				buffer.append(value.substring(start));
				isOK=false;
			}
			else if(end>=start)
			{
				buffer.append(value.substring(start,end));
				buffer.append(dest);
				start=end+src.length();
			}
		}
		return buffer.toString();
	}
	public String commandListToString()
	{
		// Joins the labels with "->" and strips every "&", SWT's mnemonic marker, so
		// {"&Team","&Update"} reads "Team->Update"; a null or empty list gives null.
		if(commandList==null)  return null;
		String returnValue=null;
		if(commandList.length==0)
		{
			returnValue=null;
		}
		else if(commandList.length==1)
		{
			returnValue=commandList[0];
		}
		else
		{
			StringBuffer buffer=new StringBuffer();
			for(int i=0;i<commandList.length;i++)
			{
				buffer.append(commandList[i]);
				if(i!=commandList.length-1)
				{
					buffer.append("->");
				}
			}
			returnValue=buffer.toString();
		}
		return this.replace(returnValue,"&","");
	}
	public void execute(Button button)
	{
		// The selection is set before the menu opens so that the items built reflect these
		// resources.
		navigator.getViewer().setSelection(new StructuredSelection(resources));
		final Menu menu=navigator.getViewer().getTree().getMenu();
		// the context menu is shown so that its items get populated, then hidden again
		menu.setVisible(true);
		MenuListener menuListener= new MenuListener()
		{
			public void menuHidden(MenuEvent e){}

			public void menuShown(MenuEvent e)
			{
				long start=System.currentTimeMillis();
				// One-shot: removed on the first Show, so later openings of the same tree menu do
				// not rerun this step.
				menu.removeMenuListener(this);
				try{
					// Any failure to open the named view is ignored, and the menu walk still goes
					// ahead.
					if(viewName!=null)  PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(viewName);
				}catch(Exception ex){ }
				MenuExecutor.this.execute(menu, commandList);
				// The menu pops up only after its Show event, so it is hidden after that.
				menu.getDisplay().asyncExec(new Runnable() {
					public void run() {
						menu.setVisible(false);
					}
				});
				// Covers the view opening and the action run, but not the hiding, which runs later
				// on the UI thread.
				elapsedMillis=System.currentTimeMillis()-start;
				buffer.append(new StringBuffer(MenuExecutor.this.toString()).append(":").append(getElpasedTime(elapsedMillis)).toString());
				// Chaining from inside this callback makes the next executor start only after this
				// action has run, and only the last executor re-enables the button.
				if(next!=null)
				{
					next.execute(button);
				}
				else
				{
					button.setEnabled(true);
				}
			}
		};
		menu.addMenuListener(menuListener);
	}
	private void execute(Menu menu,String[] commandList)
	{
		// For each level i, the current items are scanned for text equal to commandList[i] or
		// commandListKorean[i]. A last-level match must carry an ActionContributionItem, whose
		// action runs; earlier matches must have a submenu, whose items become the next level.
		// With no match, the next label is searched among the same items. commandListKorean must
		// be non-null and at least as long.
		if(menu==null) return;
		if(commandList==null) return;
		MenuItem[] items=menu.getItems();
		for(int i=0;i<commandList.length;i++)
		{
			for(int j=0;j<items.length;j++)
			{
				if(commandList[i].equals(items[j].getText())||commandListKorean[i].equals(items[j].getText()))
				{
					if(i==commandList.length-1)
					{
						ActionContributionItem actionItem=(ActionContributionItem)items[j].getData();
						actionItem.getAction().run();
						return;
					}
					else
					{
						items=items[j].getMenu().getItems();
						break;
					}
				}
			}
		}
	}

	public String[] getCommandList() {
		return commandList;
	}
	public MenuExecutor getNext() {
		return next;
	}
	public IResource[] getResource() {
		return resources;
	}
	public IResourceNavigator getNavigator() {
		return navigator;
	}
	public void setCommandList(String[] commandList) {
		this.commandList = commandList;
	}
	public void setNext(MenuExecutor next) {
		// Also sets the back link on next, so next must not be null.
		next.parent=this;
		this.next = next;
	}
	public void setResources(IResource[] resources) {
		this.resources = resources;
	}
	public void setNavigator(IResourceNavigator navigator) {
		this.navigator = navigator;
	}
	public String getMessage() {
		return buffer.toString();
	}
	public MenuExecutor getParent() {
		return parent;
	}
	public String getViewName() {
		return viewName;
	}
	public void setViewName(String viewName) {
		this.viewName = viewName;
	}
	public String[] getCommandListKorean() {
		return commandListKorean;
	}
	public void setCommandListKorean(String[] commandListKorean) {
		this.commandListKorean = commandListKorean;
	}
	public long getElapsedMillis() {
		return elapsedMillis;
	}
	public String getElpasedTime()
	{
		return this.getElpasedTime(elapsedMillis);
	}
	public void setElapsedMillis(long elapsedMillis) {
		this.elapsedMillis = elapsedMillis;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
}
