package cn.com.albetor.j2me.eric.utils;

/**
 * Implementations define the ordering; the sign of the result gives the order of the two objects.
 */
public abstract interface ObjectComparator {
	/**
	 * Compares two arbitrary Objects.
	 * 
	 * @param compare1 first Object to compare
	 * @param compare2 second Object to compare
	 * @return integer result of the comparison
	 */
	public int compare(Object compare1, Object compare2);
}
