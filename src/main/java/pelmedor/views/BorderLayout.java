package pelmedor.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Places each child by the region of its BorderData. Region 0 is a strip across the top at its
 * preferred height, and region 2 fills the rest. Children in other regions are left alone.
 */
public class BorderLayout extends Layout {

	public static class BorderData {
		int region;

		public BorderData(int region) {
			this.region = region;
		}
	}

	private int getRegion(Control control) {
		Object data = control.getLayoutData();
		return data instanceof BorderData ? ((BorderData) data).region : -1;
	}

	protected Point computeSize(Composite composite, int wHint, int hHint,
			boolean flushCache) {
		Control[] children = composite.getChildren();
		int width = 0;
		int height = 0;
		for (int i = 0; i < children.length; i++) {
			Point size = children[i].computeSize(wHint, SWT.DEFAULT, flushCache);
			width = Math.max(width, size.x);
			height += size.y;
		}
		return new Point(wHint == SWT.DEFAULT ? width : wHint,
				hHint == SWT.DEFAULT ? height : hHint);
	}

	protected void layout(Composite composite, boolean flushCache) {
		Rectangle area = composite.getClientArea();
		Control[] children = composite.getChildren();
		int top = 0;
		for (int i = 0; i < children.length; i++) {
			if (getRegion(children[i]) == 0) {
				int height = children[i].computeSize(area.width, SWT.DEFAULT,
						flushCache).y;
				children[i].setBounds(area.x, area.y + top, area.width, height);
				top += height;
			}
		}
		// The centre gets what the top strips leave, but never a negative height.
		for (int i = 0; i < children.length; i++) {
			if (getRegion(children[i]) == 2) {
				children[i].setBounds(area.x, area.y + top, area.width, Math.max(0,
						area.height - top));
			}
		}
	}
}
