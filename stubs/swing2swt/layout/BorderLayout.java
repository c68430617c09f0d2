/*
 * Stand-in for the swing2swt BorderLayout, written here because no registry serves that library.
 * An SWT Layout that docks children by the java.awt.BorderLayout region strings given as their
 * layout data (North, South, East, West, Center); a child with any other layout data goes in the
 * centre, which takes the space left over.
 */
package swing2swt.layout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Docks an SWT composite's children by region strings in their layout data, matched ignoring case,
 * with non-string data counting as Center. layout() cuts the client area north, south, west, east
 * in that order and gives the centre what remains, while computeSize() adds preferred sizes and
 * gaps; only the first child found per region is placed.
 */
public class BorderLayout extends Layout {
	public static final String NORTH = "North";
	public static final String SOUTH = "South";
	public static final String EAST = "East";
	public static final String WEST = "West";
	public static final String CENTER = "Center";

	private final int hgap;
	private final int vgap;

	public BorderLayout(int hgap, int vgap) {
		this.hgap = hgap;
		this.vgap = vgap;
	}

	private static Control find(Composite composite, String region) {
		for (Control child : composite.getChildren()) {
			Object data = child.getLayoutData();
			String childRegion = data instanceof String ? (String) data : CENTER;
			if (childRegion.equalsIgnoreCase(region))
				return child;
		}
		return null;
	}

	private static Point size(Control control, int wHint, boolean flushCache) {
		return control == null ? new Point(0, 0) : control.computeSize(wHint, SWT.DEFAULT, flushCache);
	}

	@Override
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		Point north = size(find(composite, NORTH), SWT.DEFAULT, flushCache);
		Point south = size(find(composite, SOUTH), SWT.DEFAULT, flushCache);
		Point east = size(find(composite, EAST), SWT.DEFAULT, flushCache);
		Point west = size(find(composite, WEST), SWT.DEFAULT, flushCache);
		Point center = size(find(composite, CENTER), SWT.DEFAULT, flushCache);
		int width = Math.max(Math.max(north.x, south.x), west.x + hgap + center.x + hgap + east.x);
		int height = north.y + vgap + Math.max(center.y, Math.max(west.y, east.y)) + vgap + south.y;
		return new Point(wHint == SWT.DEFAULT ? width : wHint, hHint == SWT.DEFAULT ? height : hHint);
	}

	@Override
	protected void layout(Composite composite, boolean flushCache) {
		Rectangle area = composite.getClientArea();
		int top = area.y;
		int bottom = area.y + area.height;
		int left = area.x;
		int right = area.x + area.width;
		Control north = find(composite, NORTH);
		if (north != null) {
			int h = size(north, area.width, flushCache).y;
			north.setBounds(left, top, area.width, h);
			top += h + vgap;
		}
		Control south = find(composite, SOUTH);
		if (south != null) {
			int h = size(south, area.width, flushCache).y;
			south.setBounds(left, bottom - h, area.width, h);
			bottom -= h + vgap;
		}
		Control west = find(composite, WEST);
		if (west != null) {
			int w = size(west, SWT.DEFAULT, flushCache).x;
			west.setBounds(left, top, w, Math.max(0, bottom - top));
			left += w + hgap;
		}
		Control east = find(composite, EAST);
		if (east != null) {
			int w = size(east, SWT.DEFAULT, flushCache).x;
			east.setBounds(right - w, top, w, Math.max(0, bottom - top));
			right -= w + hgap;
		}
		Control center = find(composite, CENTER);
		if (center != null)
			center.setBounds(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
	}
}
