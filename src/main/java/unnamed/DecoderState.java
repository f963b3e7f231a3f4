/*
 * Per-scan decoder state: block arrays with their counts, two planes, two tables, a cursor, stride
 * and position, plus a done flag and one pending value.
 */
package unnamed;

final class DecoderState {

    int state;
    byte[][][] blocks= new byte[10][][];
    int[] counts =new int[10];
    
    
    boolean done;
    int pending[] = new int[1];
    byte[][][][] planes =new byte[2][][][];
    int[][] tables = new int[2][];
    int cursorX;
    int cursorY;
    int stride;
    int position;
    
    /**
     * A dirty SOS record restarts at state 0, resets Huffman state and zeroes the cursor and
     * position. Otherwise state 1 is set and they are kept. Both paths clear done and the pending
     * value.
     */
    static void resetState(ImageDecoderState state,int maxScan) {
        
        DecoderState scanState=state.scanHeader;
        RecordBuffer sos = state.sosHeader;
        
        if (sos.dirty) {
            scanState.state=0;
            HuffmanUtil.reset(state);
            
            scanState.cursorX=0;
            scanState.cursorY=0;
            scanState.position=0;
            
        } else {
            scanState.state=1;
            
        }
        
        scanState.done = false;
        scanState.pending[0]=0;
        
        
    }
}
