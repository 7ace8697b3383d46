/*
 * Checks two sizes the framework computes: an eight-item grid menu, three items to a row, takes
 * three rows, and a slice of an empty DataStream grows when written to.
 */
package cn.com.albetor.j2me.awt;

import static org.junit.Assert.*;

import org.junit.Test;

import cn.com.albetor.Emulator;

/** Sizes the framework works out: a grid menu's rows, a buffer's growth. */
public class SizesTest {
	@Test
	public void gridMenuOfEightItemsThreeARowHasThreeRows() {
		Emulator.boot(); // the labels' font
		Menu menu = new Menu();
		menu.mode = 3;
		menu.title.setVisible(false);
		menu.setSize(102, 200); // 3 * (30 + padding 4)
		ToggleView[] items = new ToggleView[8];
		for (int i = 0; i < items.length; i++) {
			items[i] = new ToggleView();
			items[i].setSize(30, 10);
		}
		menu.setItems(items);
		menu.layoutItems();
		// Eight items three to a row make ceil(8/3) = 3 rows, each 12 plus the item height 10, so
		// 66 in all.
		assertEquals(3 * (12 + 10), menu.items.getHeight());
	}

	@Test(timeout = 5000)
	public void writeToAStreamOverAnEmptyArray() {
		DataStream s = new DataStream().slice();
		s.writeByte(7);
		s.writeBytes(new byte[] { 8, 9 }, 0, 2);
		assertArrayEquals(new byte[] { 7, 8, 9 }, s.toByteArray());
	}
}
