/*
 * Metadata for one image file: path, size, modified time, pixel size, thumbnail, scale and
 * rotation, scan type, sent time, and marked and uploaded flags. modified and sentTime are -1
 * until set, and sourceId is -1 until setSourceId. evaluate compares two items for sorting, using
 * the lowercased file name when FileManager.hasTimestampsSet is false and the modified time when
 * it is true, in ascending or descending order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dalritia.AppUtils;

public final class ScanItem implements ValueEvaluator {
    // File Name
    private String path;
    // Selected
    private boolean loaded=false;
    // Thumbnail data
    private Image thumbnail;
    // Modified time
    private long modified=-1;
    
    // File size in bytes
    private long size=0;
    
    // Timestamp when sent
    private long sentTime=-1;
    
    // Status
    private int scanType=0;
    
    // Image dimensions
    private int width=0, height = 0;
    
    // Scale and rotation
    private int scale = 0, rotation=0;
    
    private boolean marked = false;
    
    public int position = -1;
    
    private boolean uploaded = false;
    private int sourceId=-1;
    
    public ScanItem(String path) {
        this.path=path;
    }
    
    public final int getHeight() { return height; }
    
    public final void setHeight(int height) {
        this.height=height;
    }
    
    public final int getWidth() { return width; }
    
    public final void setWidth(int width) {
        this.width=width;
    }
    
    public final long getModified() { return modified; }
    
    public final void setModified(long modified) { this.modified=modified; }
    
    public final long getSize() { return size; }
    
    public final void setSize(long size) { this.size=size; }
    
    public final String getPath() { return this.path; }
    
    public final boolean isLoaded() { return this.loaded; }
    
    public final void setLoaded(boolean loaded) { this.loaded=loaded; }
    
    /**
     * Format file modified date
     */
    
    public final String getDateText() {
        // Falls back to a fixed pattern when the resource is missing or comes back as "???".
        String d=Resources.get("DATE_FORMAT");
        
        if (d==null||d.equals("???")) d="%Y-%m-%d %H:%i";
        
        return AppUtils.formatDate(modified, d);
    }
    
    public final void setThumbnail(Image image) {
        this.thumbnail=image;
    }
    
    public final Image getThumbnail() { return this.thumbnail; }
    
    
    public final String getFileName() {
        // Returns the text after the last slash, lowercased, or the whole path lowercased when
        // there is no slash: "/img/Scan1.JPG" gives "scan1.jpg". Because of this, name sorting
        // ignores case.
        int ind=path.lastIndexOf('/');
        if (ind>=0) {
            return path.substring(ind+1).toLowerCase();
        }
        
        return path.toLowerCase();
        
    }
    
    
    public final void setScale(int scale) {
        this.scale=scale;
    }
    
    public final void setRotation(int r) {
        this.rotation=r;
    }
    
    public final int getScale() { return scale; }
    
    public final int getRotation() { return this.rotation; }
    
    public final boolean isMarked() { return this.marked; }
    
    public final void setMarked(boolean marked) { this.marked=marked; }
    
    public final int getArea() {
        // Only when both sides are zero does this return the fixed value 20000001; a single zero
        // side still gives 0.
        if (height==0&&width==0) return 20000001;
        return height*width;
    }
    
    public final long getSentTime() { return sentTime;
    }
    
    public final void setSentTime(long time) { this.sentTime=time; }
    
    public final void setScanType(int scanType) { this.scanType=scanType; }
    
    public final int getScanType() { return scanType; }
    
    public final boolean isUploaded() { return uploaded; }
    
    public final void markUploaded(boolean b) { uploaded=b; }
    
    /**
     * Draws a grey border one pixel outside the box and fills the box white. The thumbnail, if
     * any, is drawn at the box's top-left corner without scaling.
     */
    public final void drawThumbnail(Graphics g,int x, int y, int w,int h) {
        
        g.setColor(0x555555);
        g.drawRect(x-1,y-1, w+1, h+1);
        
        g.setColor(0xFFFFFF);
        g.fillRect(x,y, w, h);
        if (thumbnail!=null)
            g.drawImage(thumbnail, x, y, Graphics.LEFT|Graphics.TOP);
    }
    
    /**
     * Sort ScanItems by filename or last modified
     */
    public final int evaluate(Object o,boolean desc) {
        // Any object that is not a ScanItem throws ClassCastException here.
        final ScanItem item = (ScanItem) o;
        
        if (!desc) {
            if (!FileManager.hasTimestampsSet()) {
                return this.getFileName().compareTo(item.getFileName());
            } else {
                // Equal times fall through to the final return 0, with no name tie-break. In
                // ascending order, times 100 and 200 give -1.
                if (this.modified<item.modified) return -1;
                else if (this.modified>item.modified) return 1;
            }
        } else
            // Descending
            if (!FileManager.hasTimestampsSet()) {
                return item.getFileName().compareTo(this.getFileName());
            } else {
                if (this.modified<item.modified) return 1;
                else if (this.modified>item.modified) return -1;
            }
        return 0;
    }
    
    public final void setSourceId(int id) { this.sourceId=id; }
    
    public final int getSourceId() { return sourceId; }
}
