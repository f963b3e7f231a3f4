package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * This class is responsible for retrieving the basic information about this
 * application from the XML-definition.
 */
public final class AppInfo implements Persistable
{
  /**
   * These stay null until parsed or restored, and writeTo needs all five set.
   */
  private String key, name, description, version,
    productUrl;
   

  /**
   * Creates a new and empty AppInfo instance.
   */
  public AppInfo ()
  {
    // Only used for persistence "restore".
  }


  /**
   * Takes the given XML node and creates the appropriate internal representation for it.
   * @param node the XML node to fill the new instance with
   */
  public AppInfo(XmlNode node) {
	  // Parse all items found in node object.
	  Enumeration items = node.getChildren();
	  // Only "application" nodes inside "value" nodes are read. Tags match ignoring case, unknown
	  // tags are skipped, and a repeated tag keeps its last text.
	  XmlNode value, app, item;
	  while (items.hasMoreElements())
	  {
		  value = (XmlNode) items.nextElement();
		  if (value.getTag().equalsIgnoreCase("value"))    
		  {
			  // Find application node.
			  Enumeration childs = value.getChildren();
			  while (childs.hasMoreElements()) {
				  app = (XmlNode) childs.nextElement(); 
				  if ("application".equalsIgnoreCase(app.getTag())) {
					  Enumeration appChilds = app.getChildren();
					  while (appChilds.hasMoreElements()) {
						  item = (XmlNode) appChilds.nextElement();
						  if ("key".equalsIgnoreCase(item.getTag())) {
							  this.key = item.getText();
						  }
						  else if ("name".equalsIgnoreCase(item.getTag())) {
							  this.name = item.getText();
						  }
						  else if ("description".equalsIgnoreCase(item.getTag())) {
							  this.description = item.getText();
						  }
						  else if ("version".equalsIgnoreCase(item.getTag())) {
							  this.version = item.getText();
						  }
						  else if ("productUrl".equalsIgnoreCase(item.getTag())) {
							  this.productUrl = item.getText();
						  }
					  }
				  }
			  }
		  }
	  }
  }


  /**
   * Writes the properties of this instance to the given output stream.
   * @param out the output where the object should be written to
   */
  public final void writeTo(DataOutputStream out) throws IOException
  {
	  // writeUTF throws NullPointerException on null, so a tag missing from the XML makes writing
	  // fail. Each string must also fit in 65535 bytes of modified UTF-8.
	  out.writeUTF(this.key);
	  out.writeUTF(this.name);
	  out.writeUTF(this.description);
	  out.writeUTF(this.version);
	  out.writeUTF(this.productUrl);
  }


  /**
   * This method restores the instance with the given values. That is every property of
   * the instance will be restored from the values stored in the data.
   * @param in the input stream where the object should read the instance from
   */
  public final void readFrom(DataInputStream in) throws IOException
  {
	  // Must read in the same order writeTo writes.
	  this.key = in.readUTF();
	  this.name = in.readUTF();
	  this.description = in.readUTF();
	  this.version = in.readUTF();
	  this.productUrl = in.readUTF();
  }
  
  public final String getProductUrl() {
	  return this.productUrl;
  }
}
