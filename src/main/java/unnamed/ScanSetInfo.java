/*
 * Holds one scan set's account, device and set keys, item keys, fax number, name, type and success
 * flag. They are filled either from a parsed XML tree or from a binary stream. The XML constructor
 * looks only inside children tagged "value", matching tag names without regard to case and
 * skipping tags it does not know. writeTo and readFrom use one field order, so what one writes the
 * other reads back; the no-argument constructor gives the empty instance that readFrom fills.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class ScanSetInfo implements Persistable {
    
    
    /**
     * The string fields start empty, so writeTo has a non-null string to write when the XML lacks
     * a tag.
     */
    private String accountKey = "";
    private String deviceKey = "";
    private String scanSetKey = "";
    /**
     * Item keys in document order, each trimmed.
     */
    private Vector keys = null;
    private String faxNumber = "";
    private String setName = "";
    /**
     * Starts true and is only ever cleared. One failed status anywhere marks the whole set failed,
     * and XML with no status tags leaves it true.
     */
    private boolean successful = true;
    
    
    /**
     * Stays 0 unless an item's processing key matches one of the fixed strings below.
     */
    private int scanSetType;
    
    /**
     * Constructor
     */
    public ScanSetInfo() {
        keys = new Vector();
    }
    
    /**
     * Constructor
     * @param root XmlNode
     */
    public ScanSetInfo(final XmlNode root) {
        
        keys = new Vector();
        
        Enumeration children = root.getChildren();
        
        while (children.hasMoreElements()) {
            
            XmlNode current = (XmlNode)children.nextElement();
            
            if (current.getTagName().equalsIgnoreCase("value")) {
                Enumeration elements = current.getChildren();
                
                while (elements.hasMoreElements()) {
                    XmlNode node = (XmlNode)elements.nextElement();
                    
                    // Either tag spelling fills accountKey; if both appear, the later one wins.
                    if ("accountKey".equalsIgnoreCase(node.getTagName()) || "acountKey".equalsIgnoreCase(node.getTagName())) {
                        accountKey = node.getText();
                    } else if ("deviceKey".equalsIgnoreCase(node.getTagName())) {
                        deviceKey = node.getText();
                    } else if ("faxNumber".equalsIgnoreCase(node.getTagName())) {
                        faxNumber = node.getText();
                    } else if ("scanSet".equalsIgnoreCase(node.getTagName())) {
                        Enumeration children2 = node.getChildren();
                        while (children2.hasMoreElements()) {
                            
                            //Get node 2
                            final XmlNode node2 = (XmlNode)children2.nextElement();
                            if ("key".equalsIgnoreCase(node2.getTagName())) {
                                scanSetKey = node2.getText();
                            } else if ("status".equalsIgnoreCase(node2.getTagName())) {
                                // Any status text other than "success", case ignored, clears the
                                // flag: "SUCCESS" keeps it and "failed" clears it.
                                if (!"success".equalsIgnoreCase(node2.getText())) {
                                    successful = false;
                                }
                            } else if ("name".equalsIgnoreCase(node2.getTagName())) {
                                setName = node2.getText();
                            }
                        }
                    } else if ("scanSetItems".equalsIgnoreCase(node.getTagName())) {
                        Enumeration children2 = node.getChildren();
                        while (children2.hasMoreElements()) {
                            
                            //Get node 2
                            final XmlNode node2 = (XmlNode)children2.nextElement();
                            if ("scanSetItem".equalsIgnoreCase(node2.getTagName())) {
                                
                                //Check key type
                                Enumeration children3 = node2.getChildren();
                                while (children3.hasMoreElements()) {
                                    
                                    XmlNode node3 = (XmlNode)children3.nextElement();
                                    if ("key".equalsIgnoreCase(node3.getTagName())) {
                                        // Only item keys are trimmed; the other text fields are
                                        // stored as given.
                                        keys.addElement(node3.getText().trim());
                                    } else if ("processingKey".equalsIgnoreCase(node3.getTagName())) {
                                        
                                        String scanSetProcKey = node3.getText();
                                        
                                        com.dalritia.DebugLog.debug("Set Scan Set Type: " + scanSetProcKey);
                                        
                                        // Four fixed strings, compared without regard to case, map
                                        // to types 2, 3, 1 and 4. A key matching none leaves the
                                        // type unchanged, so across several items the last
                                        // matching key wins.
                                        if ("FD5649020E7F4c59A8C36A77C31DDAD3".equalsIgnoreCase(scanSetProcKey)) {
                                            scanSetType = 2;
                                        } else if ("6690B83C8182452286EFA9BC2CCCA075".equalsIgnoreCase(scanSetProcKey)) {
                                            scanSetType = 3;
                                        } else if ("883A9DA96C834b809A0D3360FB173947".equalsIgnoreCase(scanSetProcKey)) {
                                            scanSetType = 1;
                                        } else if ("EE4C4F215380461496312047666D9EA1".equalsIgnoreCase(scanSetProcKey)) {
                                            scanSetType = 4;
                                        }
                                        
                                        com.dalritia.DebugLog.debug("Set Scan Set Type: " + scanSetType);
                                        
                                    } else if ("status".equalsIgnoreCase(node3.getTagName())) {
                                        
                                        if (!"success".equalsIgnoreCase(node3.getText())) {
                                            successful = false;
                                        }
                                    }
                                    
                                }
                            }
                        }
                    } else if ("scanSetKey".equalsIgnoreCase(node.getTagName())) {
                        // This and the key inside scanSet both fill scanSetKey; whichever comes
                        // later in the document wins.
                        scanSetKey = node.getText();
                    }
                }
            }
        }
    }
    
    /**
     * Get the type of Scan Set this is.
     * @return the type set from the processing key, 0 if none matched.
     */
    public final int getType() {
        return scanSetType;
    }
    
    
    /**
     * Get Vector of Keys
     * @return Vector of Keys
     */
    public final Vector getKeys() {
        // Returns the field itself, so changes made by a caller show in this object and in what
        // writeTo saves.
        return keys;
    }
    
    
    /**
     * Get scan set key associated with this item.
     * @return string scan set key
     */
    public final String getScanSetKey() {
        return scanSetKey;
    }
    
    /**
     * Get scan set name associated with this item.
     * @return String the name of this scan set
     */
    public final String getName() {
        return setName;
    }
    
    /**
     * Get the fax number for this ScanSet
     */
    public final String getFaxNumber() {
        return faxNumber;
    }
    
    
    /**
     * Return true if the scanset was successful.
     */
    public final boolean isSuccessful() {
        return successful;
    }
    
    /**
     * Implementation of the Persistable Interface.
     * Writes this scan set to a binary representation.
     * @param dos DataOutputStream to Write data to.
     */
    public final void writeTo(final DataOutputStream dos) throws IOException {
        
        //Define Debug string; the account and device keys are masked.
        StringBuffer buffer = new StringBuffer();
        // Only whether each key is present is logged, never the key text.
        buffer.append("Account key: ").append(accountKey != null && accountKey.length() > 0 ? "***" : "").append("\n");
        buffer.append("Device Key: ").append(deviceKey != null && deviceKey.length() > 0 ? "***" : "").append("\n");
        buffer.append("Set Key: ").append(scanSetKey).append("\n");
        buffer.append("Type: ").append(scanSetType).append("\n");
        buffer.append("Key count: ").append(keys.size());
        
        com.dalritia.DebugLog.debug(buffer.toString());
        
        //write variables.
        dos.writeUTF(accountKey);
        dos.writeUTF(deviceKey);
        dos.writeUTF(scanSetKey);
        dos.writeInt(scanSetType);
        dos.writeUTF(setName);
        dos.writeBoolean(successful);
        dos.writeUTF(faxNumber);
        
        //Save Keys
        dos.writeInt(keys.size());
        Enumeration enumeration = keys.elements();
        while (enumeration.hasMoreElements()) {
            // The cast needs every element to be a String; the constructor and readFrom add only
            // strings.
            dos.writeUTF((String)enumeration.nextElement());
        }
    }
    
    /**
     * Implementation of the Persistable Interface.
     * Reads this data structure from a stream.
     */
    public final void readFrom(final DataInputStream dis) throws IOException {
        
        //Read String data in order.
        accountKey = dis.readUTF();
        deviceKey = dis.readUTF();
        scanSetKey = dis.readUTF();
        scanSetType = dis.readInt();
        setName = dis.readUTF();
        successful = dis.readBoolean();
        faxNumber = dis.readUTF();
        
        //Read keys
        int size = dis.readInt();
        for (int i = 0; i < size; i++) {
            keys.addElement(dis.readUTF());
        }
    }
}
