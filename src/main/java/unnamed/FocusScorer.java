/*
 * Scores how sharp a photo is on a 0 to 100 scale and maps scores to quality levels and labels.
 * getFocusScore decodes the luminance of the central part of the image, stretches its contrast,
 * measures the strongest edge at sampled pixels, keeps roughly the strongest one percent,
 * normalizes each by its local contrast, then averages the stronger half and corrects for
 * resolution. toQualityLevel turns that score into 0, 1 or 2, and qualityLabel turns the level
 * into a string from Resources. The long loops yield the thread as they go.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import com.dalritia.DebugLog;

public final class FocusScorer
{
	

	// Convert focus score to quality level.
	public static final int toQualityLevel(int score)
	{
		// Thresholds are inclusive lower bounds: 80 and up gives 2, 61 to 79 gives 1, 0 to 60
		// gives 0, and any negative score gives -1; for example 70 gives 1.
		if (score >= 80) return 2;  // good
		if (score >= 61) return 1;  // marginal
		if (score >= 0)  return 0;  // poor
		return -1;                  // unknown
	}

	// map quality level to its label
	public static final String qualityLabel(int level)
	{
		// Any level other than 0, 1 or 2, including the -1 from toQualityLevel, falls through to
		// the unknown label.
		switch (level) {
			case 0:  return Resources.getString("S_QUALITY_POOR");
			case 1:  return Resources.getString("S_QUALITY_MARGINAL");
			case 2:  return Resources.getString("S_QUALITY_GOOD");
			default: return Resources.getString("S_QUALITY_UNKNOWN");
		}
	}

	/**
	 * Joins name and value with no separator, so callers put any spacing in the name.
	 */
	private static void logValue(String name, int value)
	{
		DebugLog.log(name+value);
	}
	
	
	/**
	 * Returns a score clamped to 0..100, or 0 early when the contrast range of the central region
	 * is under 30 levels. The item's path must open as a resource when uploaded, and as a
	 * FileConnection through Connector otherwise.
	 */
	public static double getFocusScore(ScanItem item)
	{
	
		DebugLog.debug("getBlurHandset()");

		
	    int size_x = item.getWidth(), size_y = item.getHeight();
		long start = System.currentTimeMillis();
		double blurScore = 0;
		// Megapixels count 1024*1024 pixels; 1600 by 1200 gives about 1.83, which feeds the
		// resolution correction at the end.
		double res_in_mp = ((double) size_x * size_y) / 1024 / 1024;
	    
	    DebugLog.debug("res_in_mp:"+res_in_mp);
		DebugLog.debug("size_x:"+size_x);
		DebugLog.debug("size_y:"+size_y);
		
		// analyze only the central 3/5 of the image
		int rect_coord1 = size_x / 5, rect_coord2 = size_y / 5, width = size_x * 3 / 5, height = size_y * 3 / 5;

		// The region is 3/5 of the width and height, starting 1/5 in from the left and top; for
		// 1600 by 1200 it starts at 320,240 and is 960 by 720. h_bytes later holds the edge
		// strength of each sampled pixel.
		byte[][] img_bytes = new byte[height][width];
		byte[][] h_bytes = new byte[height][width];
		
		
	    DebugLog.log("elapsed: " + (System.currentTimeMillis() - start)); 
	    Thread.yield();
	    
	    // img_bytes_mod refers to the same array as img_bytes, so the luminance the decoder writes
	    // is what the histogram below reads.
	    byte[][] img_bytes_mod = img_bytes;
	    int height_mod = height;
	    int width_mod = width;
	    int rect_coord2_mod = rect_coord2;
	    int rect_coord1_mod = rect_coord1;
	    ScanItem item_mod = item;
	    
		
		//get image luminance bytes:
		DebugLog.debug("loadBitmap()");
		Connection c = null;
		InputStream stream_mod = null;
		
		try
		{			
		
						
			// Uploaded items are read as a resource stream; others are opened read-only through a
			// FileConnection, kept in c so the finally block can close it.
			if(item_mod.isUploaded()){
				
				stream_mod =  Runtime.getRuntime().getClass().getResourceAsStream(item_mod.getPath());
				
			}
			else{
				
				FileConnection connection = (FileConnection)Connector.open(item_mod.getPath(), Connector.READ);
				
				c = connection;
				stream_mod = connection.openInputStream();
	    	
			}
				
			// Fills the region array with 8-bit luminance for the given offset and size. On an
			// IOException the trace is printed and scoring goes on with whatever the array holds,
			// which is all zeros if nothing was written.
			ImageDecoder.loadLuminance(stream_mod, rect_coord1_mod, rect_coord2_mod, width_mod, height_mod, img_bytes_mod);			
			
		}
		
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			DebugLog.debug("loadBitmap() done");
			// The stream is closed before its connection, and close failures are ignored so that
			// both closes are attempted.
			if (stream_mod != null) try { stream_mod.close(); } catch (Exception e2) {}
			if (c != null) try { c.close(); } catch (Exception e2) {}
		}
						
		DebugLog.log("elapsed: " + (System.currentTimeMillis() - start));	
		Thread.yield();
		
		int x = 0;
		int y = 0;
		long z = 0;
		int i = 0;
		int k = 0;
		int[] c3 = new int[256];
		

		//search for dark and bright values in the luminance to enhance the image to be in the full range of 0-255 values
		int mpo = 0;
		for (y = 0; y < height; ++y)
		{			
			// Yields every 32 rows so that a long scan does not hold the processor.
			if ((y & 0x1F) == 0) {
				Thread.yield();
			}
			
			for (x = 0; x < width; ++x)
			{
				// Builds the luminance histogram of the region; bytes are masked with 0xFF because
				// Java bytes are signed.
				c3[img_bytes[y][x] & 0xFF] = c3[img_bytes[y][x] & 0xFF] + 1;
			}
		}
	
	
		// b_index becomes the first level at which more than 100 pixels lie at or below it, and
		// w_index the first level at which all but 100 do, so about 100 outlier pixels are ignored
		// at each end.
		int b_index = 0, w_index = 0, max_c = (width * height) - 100, t1 = 0, t2 = 0;

		for (i = 0; i <= 255; i = i + 1)
		{
			t1 = t1 + c3[i];
			if (t1 > 100) // 100 should be adjusted according to resolution
			{
				b_index = i;
				break;
			}
		}

		for (i = 0; i <= 255; i = i + 1)
		{
			t2 = t2 + c3[i];
			if (t2 > max_c) // 100 should be adjusted according to resolution
			{
				w_index = i;
				break;
			}
		}
	
		Thread.yield();
		
		
		
		// Stretching is skipped when the range already spans 230 levels or more, or when it is 30
		// or less.
		if ((w_index - b_index) >= 230 || (w_index - b_index) <= 30 )
			{
			//can't auto-enhance so go with defaults
		}
		else
		{
		
			//adjust intensity scale for images that do have some light or dark values
			float scale = 256 / (float) (w_index - b_index);
			
			// The scale 256/(w_index-b_index) is capped at 2.8, so a low-contrast image is not
			// amplified beyond that.
			double mp = 2.8;
			mpo = 0;

			if (scale > mp) {
				scale = (float) mp;
			}

			int computed = 0;

			// use this scale to adjust the pixels
			mp = 1024.0f;
			// Uses fixed point with 10 fractional bits: for b_index 50 and w_index 178 the scale
			// is 2.0 and mpo is 2048, so a pixel of 100 becomes ((100-50)*2048)>>10 = 100, clamped
			// to 0..255.
			mpo = (int)(scale * mp);

			for (y = 0; y < height; ++y) 
			{
				if ((y & 0x1F) == 0) {
					Thread.yield();
				}
				for (x = 0; x < width; ++x) 
				{
					int nm = img_bytes[y][x] & 0xFF;
					computed = ((nm - b_index) * mpo) >> 10;

					if (computed < 0) {
						computed = 0;
					}

					if (computed > 255) {
						computed = 255;
					}

					img_bytes[y][x] = (byte) computed;

				}
			}
		}

		// A range under 30 levels means a nearly uniform image with no edges to judge, so the
		// score is 0.
		if ((w_index - b_index) < 30) // it means that the image is a gray image no focustation at all
		{
		
			logValue("time ", (int) (System.currentTimeMillis() - start));
			
			logValue("Focus Score ("+item.getFileName()+")", (int)blurScore );
			return 0;
		}

		Thread.yield();
		
		int N = 0;
		int p = 0;
		// c3 is reused as a histogram of edge strengths, and N counts the sampled pixels.
		c3 = new int[256];
	
		
		
		// directional gradients over a 4x4 neighbourhood, sampled on every other pixel
		for (y = 15; y < height - 15; y=y+2) 
		{
			if ((y & 0x1F) == 0) {
				Thread.yield();
			}
			// Samples stay 15 pixels inside the borders so that the 31 by 31 window used below
			// fits. y starts at 15 and steps by 2, so it is always odd and x always starts at 16.
			for (x = 15 + y % 2; x < width - 15; x=x+2) 
			{
				N = N + 1;
				p = 0;
				
				// top and bottom are weighted sums over columns x-2..x+1. Rows y-2 and y+1 weigh 1
				// and rows y-1 and y weigh 2, so each sum has total weight 12 and their difference
				// measures a horizontal edge between rows y-1 and y. left and right do the same
				// across columns, measuring a vertical edge between columns x-1 and x.
				int top = (img_bytes[y - 2][x - 2] & 0xFF) + (img_bytes[y - 2][x - 1] & 0xFF) + (img_bytes[y - 2][x] & 0xFF) + (img_bytes[y - 2][x + 1] & 0xFF) + ((img_bytes[y - 1][x - 2] & 0xFF) << 1)
						+ ((img_bytes[y - 1][x - 1] & 0xFF) << 1) + ((img_bytes[y - 1][x] & 0xFF) << 1) + ((img_bytes[y - 1][x + 1] & 0xFF) << 1);

				int bottom = ((img_bytes[y][x - 2] & 0xFF) << 1) + ((img_bytes[y][x - 1] & 0xFF) << 1) + ((img_bytes[y][x] & 0xFF) << 1) + ((img_bytes[y][x + 1] & 0xFF) << 1)
						+ (img_bytes[y + 1][x - 2] & 0xFF) + (img_bytes[y + 1][x - 1] & 0xFF) + (img_bytes[y + 1][x] & 0xFF) + (img_bytes[y + 1][x + 1] & 0xFF);

				int left = (img_bytes[y - 2][x - 2] & 0xFF) + (img_bytes[y - 1][x - 2] & 0xFF) + (img_bytes[y][x - 2] & 0xFF) + (img_bytes[y + 1][x - 2] & 0xFF) + ((img_bytes[y - 2][x - 1] & 0xFF) << 1)
						+ ((img_bytes[y - 1][x - 1] & 0xFF) << 1) + ((img_bytes[y][x - 1] & 0xFF) << 1) + ((img_bytes[y + 1][x - 1] & 0xFF) << 1);

				int right = (img_bytes[y - 2][x + 1] & 0xFF) + (img_bytes[y - 1][x + 1] & 0xFF) + (img_bytes[y][x + 1] & 0xFF) + (img_bytes[y + 1][x + 1] & 0xFF) + ((img_bytes[y - 2][x] & 0xFF) << 1)
						+ ((img_bytes[y - 1][x] & 0xFF) << 1) + ((img_bytes[y][x] & 0xFF) << 1) + ((img_bytes[y + 1][x] & 0xFF) << 1);

				// The diagonal variants move one corner pixel, (y-1,x+1) or (y-1,x-2), into the
				// lower group and one pixel, (y,x-2) or (y,x+1), into the upper group, which tilts
				// the dividing line for the two diagonal directions.
				int p135 = top - ((img_bytes[y - 1][x + 1] & 0xFF) << 1) + ((img_bytes[y][x - 2] & 0xFF) << 1);
				int p35 = top - ((img_bytes[y - 1][x - 2] & 0xFF) << 1) + ((img_bytes[y][x + 1] & 0xFF) << 1);
				int p15 = bottom - ((img_bytes[y][x - 2] & 0xFF) << 1) + ((img_bytes[y - 1][x + 1] & 0xFF) << 1);
				int p25 = bottom - ((img_bytes[y][x + 1] & 0xFF) << 1) + ((img_bytes[y - 1][x - 2] & 0xFF) << 1);

				// p ends as the largest of the four absolute differences, that is the strongest of
				// the horizontal, two diagonal and vertical edge responses.
				if (Math.abs(top - bottom) > 0) {
					p = Math.abs(top - bottom);
				}
				if (Math.abs(p135 - p15) > p) {
					p = Math.abs(p135 - p15);
				}
				if (Math.abs(p35 - p25) > p) {
					p = Math.abs(p35 - p25);
				}
				if (Math.abs(left - right) > p) {
					p = Math.abs(left - right);
				}

				
				// Dividing by the total weight 12 brings p back to the scale of one pixel, 0 to
				// 255; the byte stores it and the 0xFF mask reads it back unsigned.
				h_bytes[y][x] = (byte)(p / 12);	
				
				if((h_bytes[y][x] & 0xFF) >255){ 
					h_bytes[y][x] = (byte)255; 
				}

				k = h_bytes[y][x] & 0xFF;

				c3[k] = c3[k] + 1;
				
			}
		}
		
		Thread.yield();
		// to adjust parameter to detect fine details
		for (y = 0, i = 255; y <= (N / 100); i--) 
		{
			// Walks edge levels down from 255 until more than N/100 samples are counted. Because i
			// is decremented after the last add, t1 ends one below that level, so samples at that
			// level and above pass. For N of 10000 the count must exceed 100; if it first does at
			// level 40, t1 is 39.
			y = y + c3[i];
		}

		t1 = i;
		int[] c2 = new int[256];
		
		long median = 0, sum5 = 0, Nfiltered = 0;

		for (y=15,x=0;y<height-15;y=y+2)
		{
			if ((y & 0x1F) == 0) {
				Thread.yield();
			}
			for (x=15+y%2;x<width-15;x=x)
			{
				// Strong edges are normalized below; all other samples are zeroed.
				if((h_bytes[y][x]  & 0xFF) > t1)
				{					
					// be and we become the minimum and maximum luminance in the 31 by 31 window
					// around the pixel.
					int be=(img_bytes[y][x]  & 0xFF);
					int we=(img_bytes[y][x]  & 0xFF);   
					for(i=-15;i<=15;++i)
						{
						for(k=-15;k<=15;++k)
							{

							p=img_bytes[y+i][x+k]  & 0xFF;

							if(p<be)
							{
								be=p;
							}
							if(p>we)
							{
								we=p;
							}
							}
						}
					// Normalizes edge strength by the local contrast, with 128 as the smallest
					// divisor so that flat regions are not inflated: a strength of 40 gives 51
					// with a range of 200, and 80 with a range of 64.
					if(Math.abs(we-be)>=128)
					{
						p=(h_bytes[y][x]  & 0xFF)*256/(we-be);
					}
					else
					{
						p=(h_bytes[y][x]  & 0xFF)*256/128;
					}
					if(p>255)
						{
						p=255;
						}
					if(p<0)
						{
						p=0;
						}
					
					h_bytes[y][x]=(byte)p;
					
					// c2 is the histogram of normalized strengths, and Nfiltered counts the kept
					// samples.
					c2[h_bytes[y][x]  & 0xFF]=c2[h_bytes[y][x]  & 0xFF]+1;
				
					++Nfiltered;
				}
				else
				{
					h_bytes[y][x]=0;
				}
				x=x+2;

			}

		}
		
		Thread.yield();
		
		// Sums the counts and the level-weighted counts from level 255 down until the count passes
		// half of Nfiltered, so z/sum5 is the mean of the stronger half.
		median = Nfiltered / 2;
		z = 0;
		i = 255;
		
		for(sum5=0;i>=0;i=i-1)
		{
			sum5 = sum5 + c2[i];
			z=z+ c2[i]*i;
			if(sum5 > median)
			{
				break;
			}
		}

		// With no kept samples sum5 stays 0 and the raw score stays 0. Otherwise the mean is
		// divided by 1.8, so a mean of 180 maps to 100.
		if(sum5 > 0)
			{
			blurScore=(double)z/sum5/1.8;
			}
				
		// correct the score for the image resolution
		float mpf = (float) Math.min(3, res_in_mp) - 1;
		// Adds 20*sqrt(min(MP,3)-1) - 25, then multiplies by 1.2 and caps at 100. The offset is
		// -25 at 1 MP or less, about -6.8 at 1.83 MP and about +3.3 at 3 MP or more; a raw 60 at
		// 1.83 MP becomes about 64, which is level 1.
		if (mpf < 0) mpf = 0;
		blurScore = blurScore + 20.0 * (float) Math.sqrt(mpf) - 25;		
		blurScore=blurScore*1.2;
		blurScore = Math.min(100, (float)blurScore);
		
		long end = System.currentTimeMillis();
		
		int magic = (int) blurScore;	
		logValue("time ", (int) (end - start));
		
		logValue("Focus Score ("+item.getFileName()+")", magic );

		
		// A result pushed below zero by the offset is raised to 0, so callers always get 0 to 100.
		return Math.max(0, blurScore);
	}
	
}
