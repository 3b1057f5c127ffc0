/*
 * Priority codes that PriorityThreadPoolManager maps to its max, normal and low pools.
 */
package cn.galvevio.data.utils;

public class Priority {
	public static final int MAX = 0;
	public static final int NORMAL = 1;
	public static final int LOW = 2;
}
