/*
 * Holds decode scratch state: a width, x and y offsets, a mode, and ten-slot row and block buffer
 * arrays. selectMode sets the mode to 1 when scanLimit exceeds 1, otherwise to the first ref
 * table's mode or lastMode, then resets both offsets to zero.
 */
package unnamed;

final class DecodeState {
   int width;
   int offsetX;
   int offsetY;
   int mode;
   short[][] rowBuffers = new short[10][];
   // block scratch buffers
   short[][][][] blockBuffers = new short[10][][][];

   short[][][] levelData;
   int[] indexTable;
   
   static void selectMode(ImageDecoderState imageState) {
	      DecodeState state = imageState.jfifHeader;
	      if(imageState.scanLimit > 1) {
	         state.mode = 1;
	      } else if(imageState.scanStart < imageState.markerLength - 1) {
	         state.mode = imageState.refTables[0].mode;
	      } else {

	         state.mode = imageState.refTables[0].lastMode;

	      }

	      state.offsetX = 0;
	      state.offsetY = 0;
	   }

	}
