/*
 * Checks rules the framework's pages rely on: flow layout height counts only visible children,
 * ScrollPane stops at both ends, an emptied label paints nothing, a scrolling row restores its
 * icon on blur, Sorter orders both ways, and a missing resource reads as null.
 */
package cn.com.albetor.j2me.eric.node;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.albetor.Emulator;
import cn.com.albetor.j2me.eric.draw.Icon;
import cn.com.albetor.j2me.eric.draw.TextLabel;
import cn.com.albetor.j2me.eric.utils.DeviceUtils;
import cn.com.albetor.j2me.eric.utils.GraphicsPainter;
import cn.com.albetor.j2me.eric.utils.NodeLayout;
import cn.com.albetor.j2me.eric.utils.ObjectComparator;
import cn.com.albetor.j2me.eric.utils.RenderState;
import cn.com.albetor.j2me.eric.utils.Sorter;

/** Rules of part 001's framework that its pages rest on: flow layout, scrolling, labels, sorting, resources. */
public class EricFrameworkTest {
	@BeforeClass
	public static void boot() {
		Emulator.boot();
		// Labels measure their text with this font, set once for the class after the emulator
		// boots.
		TextLabel.defaultFont = Font.getDefaultFont();
	}

	static Node node(int width, int height) {
		Node n = new Node();
		n.setSize(width, height);
		return n;
	}

	@Test
	public void flowLayoutReachesTheLowestVisibleItem() {
		Node parent = node(100, 0);
		NodeLayout.flowChildren(parent, 4, 2);
		assertEquals(0, parent.getHeight());
		Node hidden = node(30, 50);
		hidden.setVisible(false);
		parent.addChildren(new Node[] { node(30, 20), node(30, 10), hidden });
		NodeLayout.flowChildren(parent, 4, 2);
		// Two visible children 30 wide fit on one row of 100, so the height is the taller one's
		// 20; the hidden one's 50 does not count.
		assertEquals(20, parent.getHeight());
	}

	@Test
	public void scrollPaneScrollsAndStopsAtBothEnds() {
		ScrollPane view = new ScrollPane(100, 200, 10);
		Node content = view.getContent();
		content.setSize(100, 400);
		view.scrollTo(5);
		// Five steps move 100 pixels here. Twenty would give -400 but stop at -200, content 400
		// less view 200, and -5 stops at 0.
		assertEquals(-100, content.getY());
		view.scrollTo(20);
		assertEquals(-200, content.getY());
		view.scrollTo(-5);
		assertEquals(0, content.getY());
	}

	@Test
	public void emptyLabelPaintsNothingAlsoAfterText() {
		Image image = Image.createImage(100, 40);
		RenderState state = new RenderState();
		state.painter = new GraphicsPainter(100, 40);
		state.painter.setGraphics(image.getGraphics());
		TextLabel label = new TextLabel();
		label.paint(state);
		label.setText("天府广场");
		label.setText("");
		assertEquals(0, label.getWidth());
		label.paint(state);
		int[] rgb = new int[100 * 40];
		image.getRGB(rgb, 0, 100, 0, 0, 100, 40);
		for (int i = 0; i < rgb.length; i++) {
			assertEquals(0xFFFFFF, rgb[i] & 0xFFFFFF);
		}
	}

	@Test
	public void scrollingRowGetsItsIconBackOnBlur() {
		Icon index = new Icon();
		ScrollNode row = new ScrollNode("x");
		row.setSize(40, 20);
		row.setIcon(index);
		row.setText("一个很长很长很长的地名");
		row.setFocused(true);
		// Focusing twice must not lose the icon kept for the blur.
		row.setFocused(true);
		row.setFocused(false);
		assertSame("focused twice", index, row.icon);
		row.setFocused(true);
		row.setText("短");
		row.setFocused(false);
		assertSame("text shortened while focused", index, row.icon);
	}

	@Test
	public void sortMovesOnAnyPositiveCompare() {
		ObjectComparator byValue = new ObjectComparator() {
			public int compare(Object a, Object b) {
				// Any positive result makes the sort swap; true reverses the order.
				return (Integer) a - (Integer) b;
			}
		};
		Object[] items = { 30, 10, 20 };
		Sorter.sort(items, byValue);
		assertArrayEquals(new Object[] { 10, 20, 30 }, items);
		Sorter.sort(items, byValue, true);
		assertArrayEquals(new Object[] { 30, 20, 10 }, items);
	}

	@Test
	public void missingResourceReadsAsNull() {
		// A missing path returns null rather than throwing.
		assertNull(DeviceUtils.readResource(getClass(), "/no-such.cfg"));
	}
}
