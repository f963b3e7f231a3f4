package unnamed;

import com.dalritia.DebugLog;

/**
 * Runs the upload manager's cancel action on a separate thread.
 */
final class CancelThread extends Thread {

	/** 
	 * UploadManager instance whose transfer is cancelled.
	 */
	private final UploadManager _m;

	/**
	 * @param um UploadManager instance to be set for cancelling
	 */
	CancelThread(final UploadManager um) {
		this._m = um;
	}

	/**
	 * Cancels the transfer client of the UploadManager.
	 */
	public final void run() {
		DebugLog.log("Cancel Thread Start");
		// Runs on its own thread, so the caller does not wait for cancel() to return.
		UploadManager.getTransferClient(_m).cancel();
	}

}
