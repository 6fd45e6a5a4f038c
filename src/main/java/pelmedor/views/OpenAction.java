/*
 * Open action for menus and toolbar that reruns the view's double-click action on the current
 * selection.
 */
package pelmedor.views;

import org.eclipse.jface.action.Action;

final class OpenAction extends Action {
	final PelmedorSynchronizeView view;
	OpenAction(PelmedorSynchronizeView view) {
		this.view = view;
	}
	public void run() {
		view.doubleClickAction.run();
	}
}
