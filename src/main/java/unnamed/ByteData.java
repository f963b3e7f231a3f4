/*
 * Wraps its own copy of a byte array: the public constructor copies the whole array, and getData
 * returns that copy itself.
 */
package unnamed;

public final class ByteData
implements Callback
{
  private byte[] buffer;

  public ByteData(byte[] b)
  {
    // b.length is read before any copy, so a null array throws NullPointerException here.
    this(b,0,b.length);
  }

  private ByteData(byte[] b,int offset,int len)
  {
    super();
    buffer = new byte[len];
    System.arraycopy(b,offset,buffer,0,len);
  }



  public byte[] getData()
  {
    return buffer;
  }
}
