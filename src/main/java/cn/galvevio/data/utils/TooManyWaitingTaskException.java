/*
 * Checked exception raised when a target pool's unfinished-task count has reached its ceiling.
 */
package cn.galvevio.data.utils;

public class TooManyWaitingTaskException extends Exception {

	private static final long serialVersionUID = 4134426079098604096L;
	
	public TooManyWaitingTaskException() {
		
	}
	
	public TooManyWaitingTaskException(String msg) {
		super(msg);
	}
}
