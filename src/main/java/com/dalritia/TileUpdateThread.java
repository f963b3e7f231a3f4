/*
 * Runs the canvas's tile update on a background thread, so key handling returns immediately.
 */
package com.dalritia;

final class TileUpdateThread extends Thread {
	private final TiledImageCanvas canvas;
	
	TileUpdateThread( TiledImageCanvas canvas ) {
		this.canvas = canvas;
	}
	
	public final void run() {
		canvas.updateTiles();	
	}
}
