package cn.com.albetor.j2me.eric.utils;

import cn.com.albetor.j2me.eric.node.Node;

/**
 * Holds one node's drawing data: a two-value origin, the clip as x, y, width and height, a stamp and
 * a frame count.
 */
public final class RenderState {   
		public Painter painter;
		public Node node;

		public int[] origin = new int[2];
		public int[] clip = new int[4];
		public long stamp;
		public int frameCount;

	}
