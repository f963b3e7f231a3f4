/*
 * Holds one attachment's url and path, fixed by the constructor, plus a label and thumbnail bytes
 * that can be set later; the thumbnail array is stored and returned as given, without copying.
 */
package unnamed;

public final class Attachment
{
  private String label=null;
  private String url=null;
  private String path=null;
  private byte[] thumbnail;

  public Attachment(String url,String path)
  {
    this.url=url;
    this.path=path;
  }
  
  public String getUrl()
  {
    return url;
  }
  public String getPath()
  {
    return path;
  }

  public void setLabel(String label)
  {
    this.label=label;
  }
  public String getLabel()
  {
    return label;
  }

  public void setThumbnail(byte[] data)
  {
    thumbnail=data;
  }
  public byte[] getThumbnail()
  {
    return thumbnail;
  }

}
