package unnamed;

public abstract class ResultCallback {
	
	/**
	 * Once set, the flag is never cleared in this class.
	 */
	private boolean finished = false;
	public final boolean isFinished() {
		return finished;
	}
	
	protected final void markFinished(PageCanvas canvas) {
		finished = true;		
	}
	
	/**
	 * Handles a result code returned from a screen.
	 */
	public abstract boolean onResult(int result);
}
