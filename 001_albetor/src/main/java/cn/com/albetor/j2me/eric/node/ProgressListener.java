package cn.com.albetor.j2me.eric.node;

/**
 * Receives the progress of a long start-up job, in percent (1 to 100 shows a bar).
 */
public interface ProgressListener
{
	/**
	 * Only values from 1 to 100 show a bar; implementations must accept other values too.
	 */
	void setProgress(int percent);
}
