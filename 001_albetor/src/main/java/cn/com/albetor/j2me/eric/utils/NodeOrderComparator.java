/*
 * Orders nodes by ascending getZ through a shared singleton instance, treating any argument that
 * is not a Node as having Z 0.
 */
package cn.com.albetor.j2me.eric.utils;

import cn.com.albetor.j2me.eric.node.Node;

public final class NodeOrderComparator
	implements ObjectComparator {
		private final static NodeOrderComparator INSTANCE = new NodeOrderComparator();

		public static NodeOrderComparator getInstance() {
			return INSTANCE;
		}

		public final int compare(Object o1, Object o2) {
			int a = 0;
			int b = 0;
			if (o1 instanceof Node) {
				a = ((Node) o1).getZ();
			}
			if (o2 instanceof Node) {
				b = ((Node) o2).getZ();
			}
			if (a > b) {
				return 1;
			}
			if (a < b) {
				return -1;
			}
			return 0;
		}
	}
