/*
 * Wraps a Writer so that each write, flush and close swallows IOException, letting callers print
 * without try blocks. The wrapped writer is also passed to Writer as the lock. The helper methods
 * build on write: writeString prints null as "null", and writeMarkedLine writes '>', the character
 * and a newline.
 */
package unnamed;

import java.io.IOException;
import java.io.Writer;

final class QuietWriter extends Writer
{
	private Writer out;
		
	public QuietWriter(Writer out)
	{
		super(out);
		
		this.out = out;
	}
	
	public final void close()
	{
		try {
			out.close();
		}
		catch (IOException shameMotivation) {
			
		}
	}
	
	public final void flush()
	{
		try {
			out.flush();
		}
		catch (IOException shameMotivation) {

		}
	}
			
	public final void write(int c)
	{
		try {
			out.write(c);
		}
		catch (IOException shameMotivation) {

		}
	}
	
	public final void write(char[] cbuf, int off, int len)
	{
		try {
			out.write(cbuf, off, len);
		}
		catch (IOException shameMotivation) {

		}
	}
	
	public final void write(String str)
	{
		try {
			out.write(str, 0, str.length());				
		}
		catch (IOException shameMotivation) {

		}
	}

    public final void writeChar(char data)
    {
    	write(String.valueOf(data));
    }

    public final void writeMarkedLine(char data)
    {
    	writeChar('>');
    	writeChar(data);
    	write('\n');
    }
	
	public final void writeString(String text)
	{
		if (text == null)
		{
			text = "null";
		}
		
	    write(text);
	}
	
	public final void writeStringLine(String text)
	{
		writeString(text);
		write('\n');
	}		
}
