/*
 * Captures one page on a background thread for a screen that must be a GenericCamera. When
 * autoReturn is set, it skips the camera, hides the viewfinder and copies the bundled /test_bc.jpg
 * into the configured save location, recording the path in pageName. Otherwise it drives the
 * snapshot control and stops the player. Either way it then advances pageIndex, refreshes the
 * thumbnail from pageName, sets needsCleanup and repaints synchronously; a failure returns to the
 * main menu and shows the error text.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;

import com.dalritia.DebugLog;

final class CameraCaptureThread extends Thread {
	private final CameraScreen parent;

	CameraCaptureThread(CameraScreen cameraScreen) {
		this.parent = cameraScreen;
	}

	public final void run() {
		try {
			if (GenericCamera.autoReturn) { // copy a bundled test image
				// instead of using the camera

				if (CameraScreen.getVideoControl(parent) != null) {
					CameraScreen.getVideoControl(parent).setVisible(false);
				}

				FileConnection capturedPage = null;
				DataOutputStream os = null;
				InputStream in = null;

				try {
					in = Runtime.getRuntime().getClass()
							.getResourceAsStream("/test_bc.jpg");
					if (in == null) {
						System.out.println("Input stream is null :(");
					}

					// The save location is joined directly to the file name, so it must end with
					// '/'; with pageIndex 3 the name is fil_3_001.jpg.
					String newPagePath = "file://"
							+ ((GenericCamera) parent).midlet.getSettings().getSaveLocation()
							+ "fil_" + ((GenericCamera) parent).pageIndex
							+ "_001.jpg";

					System.out.println("Copying test_bc.jpg to "
							+ newPagePath);

					capturedPage = (FileConnection) Connector.open(newPagePath,
							Connector.READ_WRITE);

					if (!capturedPage.exists()) {
						capturedPage.create();
					}

					os = capturedPage.openDataOutputStream();
					if (os == null) {
						System.out.println("Data output stream is null :(");
					}

					// Copies in 50000-byte chunks until read returns no bytes.
					byte[] buff = new byte[50000];
					int size = 0;

					while ((size = in.read(buff)) > 0) {
						os.write(buff, 0, size);
					}

					System.gc();

					((GenericCamera) parent).pageName = newPagePath;

				} catch (Exception e) {
					System.out.println("Fake camera copy failed:");
					e.printStackTrace();
				} finally {
					// Exceptions thrown by these closes escape to the outer handler.
					if (os != null)
						os.close();
					if (in != null)
						in.close();
					if (capturedPage != null)
						capturedPage.close();
				}

			} else {
				// Use the camera
				DebugLog.debug("cameraControl:" + CameraScreen.getCameraControl(parent));
				// The prefix gives snapshot files the same fil_<pageIndex>_ naming as the copied
				// test image.
				CameraScreen.getSnapshotControl(parent).setFilePrefix(
						"fil_" + ((GenericCamera) parent).pageIndex + "_");
				CameraScreen.getSnapshotControl(parent).start(-1);
				CameraScreen.getSnapshotControl(parent).unfreeze(true);
				DebugLog.debug("snapshotControl.stop()");
				CameraScreen.getSnapshotControl(parent).stop();
				DebugLog.debug("player stop()");
				CameraScreen.getPlayer(parent).stop();
			}

			((GenericCamera) parent).pageIndex++;

			// thumbnail

			((GenericCamera) parent).updateThumbnail(((GenericCamera) parent).pageName);
			DebugLog.log("loadThumbnail():" + ((GenericCamera) parent).pageName);

			((GenericCamera) parent).needsCleanup = true;
			((Canvas) ((GenericCamera) parent).screen).repaint();
			((Canvas) ((GenericCamera) parent).screen).serviceRepaints();

			DebugLog.debug("capture() done");

		} catch (Exception e) {
			DebugLog.debug("Capture Exception: "
					+ e.getClass().toString());
			((GenericCamera) parent).midlet.showMainMenu();
			((GenericCamera) parent).midlet.showErrorText(e.getMessage());
		}

	}

}
