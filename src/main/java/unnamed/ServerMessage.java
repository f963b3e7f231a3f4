/*
 * Holds one server message, built either from the children of an XML node or from a byte record,
 * and written back out with toBytes. The XML constructor reads the plain fields in one pass and
 * the details in a second, because the details class is chosen by the code, which may come after
 * the details element. restore reads the fields in the same order toBytes writes them and creates
 * details for the same codes. getSubject and getText replace the stored strings with resource
 * strings for known codes, and evaluate orders messages by their raw timestamp.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

import com.dalritia.DebugLog;

// Represents a message sent from the server
public final class ServerMessage implements ValueEvaluator {
    
    // Stores information for the message:
    private int recordId;
    private String key = null;
    private String subject;   
    private String text;
    private int code;    
    private long timestamp;
    private boolean read;
    private Persistable details;
    
    // Creates an empty message and an invalid code and record id.  This
    // is not publically available.
    protected ServerMessage()
    {
        // -1 marks both the record id and the code as unset; code -1 matches no case in the
        // switches, so the stored subject and text are returned as they are.
        recordId    = -1;
        key       = null;
        read      = false;
        subject   = null;
        text      = null;
        timestamp = 0;
        code      = -1;
    }
    
    // Creates a server message from the details in the given XMLNode:
    public ServerMessage(XmlNode toParse)
    {
        this();
        // Subject starts empty rather than null, so a node without a resolvedSubject element still
        // leaves a string here.
        this.subject = "";
        XmlNode temp = null;
        // Parse all the XML:
        for (Enumeration toNode = toParse.getChildren(); toNode.hasMoreElements();)
        {
            temp = (XmlNode)toNode.nextElement();
            
            // Element names are matched ignoring case, a repeated element overwrites the earlier
            // value, and unknown names are skipped.
            if ("key".equalsIgnoreCase(temp.getName()))
                key = temp.getValue();
            else if ("resolvedMessage".equalsIgnoreCase(temp.getName()))
                text = temp.getValue();
            else if ("resolvedSubject".equalsIgnoreCase(temp.getName()))
            {
                this.subject = temp.getValue();
            }
            else if ("creationTimestamp".equalsIgnoreCase(temp.getName()))
            {
                String dtstr = temp.getValue();
                // The timestamp is cut at fixed character positions: year at 0-3, month at 5-6,
                // day at 8-9, hour at 11-12, minute at 14-15 and second at 17-18. The separator
                // characters are never checked, and a shorter or non-numeric value throws from
                // substring or parseInt, which is not caught here.
                int year  = Integer.parseInt(dtstr.substring(0,4));
                int month = Integer.parseInt(dtstr.substring(5,7));
                int day   = Integer.parseInt(dtstr.substring(8,10));
                int hour  = Integer.parseInt(dtstr.substring(11,13));
                int min   = Integer.parseInt(dtstr.substring(14,16));
                int sec   = Integer.parseInt(dtstr.substring(17,19));
                int ms    = 0;

                // getInstance uses the default time zone, so the parsed fields are taken as local
                // time. Milliseconds are set to zero explicitly because the calendar starts at the
                // current time.
                Calendar dt = Calendar.getInstance();
                dt.set(Calendar.YEAR, year);
                // Calendar months are zero-based, so a text month of 3 is stored as 2.
                dt.set(Calendar.MONTH, month-1);
                dt.set(Calendar.DATE, day);
                dt.set(Calendar.HOUR_OF_DAY, hour);
                dt.set(Calendar.MINUTE, min);
                dt.set(Calendar.SECOND, sec);
                dt.set(Calendar.MILLISECOND, ms);
                    
                DebugLog.debug(year+"-"+month+"-"+day+"T"+hour+":"+min+":"+sec+"."+ms);
                
                this.timestamp = dt.getTime().getTime(); 
            }
            else if ("code".equalsIgnoreCase(temp.getName()))
            {
                // A code that does not parse keeps its previous value, which is -1 unless an
                // earlier code element set it.
                try { code = Integer.parseInt(temp.getValue()); }
                catch (NumberFormatException e) {
                    DebugLog.debug("Unable to convert message code '"+temp.getValue()+"' to integer.");
                }
            }
        }
        
        // The code is settled after the first loop, so this second pass over the same children can
        // choose the details class wherever the details element sits.
        for (Enumeration toNode = toParse.getChildren(); toNode.hasMoreElements();)
        {
            temp = (XmlNode)toNode.nextElement();
            
            if ("details".equalsIgnoreCase(temp.getName()))
            {
                // Code 101 gets AppInfo, and 301, 302, 500, 602 and 603 get ScanSetInfo. Any other
                // code leaves details null, as does a node with no details element.
                switch(this.code)
                {
                // Application Info:
                case 101:
                    details = new AppInfo(temp);
                    break;

                case 301:
                case 302:
                case 500:
                case 603:
                case 602:
                    details = new ScanSetInfo(temp);
                    break;
                }
            }
        }
    }
    
    public final boolean isRead()
    {
        return read;
    }
    
    public final void markRead(boolean value)
    {
        read = value;
    }
    
    public final String getKey()
    {
        return this.key;
    }
    
    public final String getSubject()
    {
        // Known codes take their subject from resource strings; only other codes, including -1,
        // return the stored subject.
        switch(code)
        {
        case 301:
            return Resources.getString("T_MC_IMAGE_QUALITY_TOO_POOR");
        case 302:
            return Resources.getString("T_MC_IMAGE_ILLEGIBLE");
        case 102:
            return Resources.getString("T_MC_RESET_PASSWORD");
        case 300:
            return Resources.getString("T_MC_FAX_IMAGE_PROCESSING_PROBLEM");
        case 210:
            return Resources.getString("T_MC_INSUFFICIENT_SCANS");
        case 500:
            // For code 500, a scan set of type 3 with a non-empty name uses that name as the
            // subject; otherwise the generic success string is shown.
            ScanSetInfo mc500info = (ScanSetInfo)details;
            if(mc500info.getType() == 3 &&
               mc500info.getName() != null && !mc500info.getName().equals("")) {
                return mc500info.getName();
            }
            else
                return Resources.getString("T_MC_PROCESS_SUCCESSFUL");
        
        case 602:
            return Resources.getString("T_MC_FAX_DELIVERY_SUCCEEDED");
        case 603:
            return Resources.getString("T_MC_FAX_DELIVERY_FAILED");    
        default:
            return subject;
        }
    }
    
    public final String getText()
    {
        DebugLog.debug("Generating text for message code :"+this.code);
        switch(code)
        {
        case 301:
            return Resources.getString("S_MC_IMAGE_QUALITY_TOO_POOR");
        case 302:
            return Resources.getString("S_MC_IMAGE_ILLEGIBLE");
        case 102:
            return Resources.getString("S_MC_RESET_PASSWORD");
        case 210:
            return Resources.getString("S_MC_INSUFFICIENT_SCANS");
        case 300:
            return Resources.getString("S_MC_FAX_IMAGE_PROCESSING_PROBLEM");
        case 500:
            // Code 500 returns the S_MC_PROCESS_SUCCESSFUL_BC string only for type 3 when the scan
            // set succeeded. A scan set that did not succeed returns the server's own text, and
            // any other success gets S_MC_PROCESS_SUCCESSFUL.
            ScanSetInfo mc500info = (ScanSetInfo)details;
            if(mc500info.getType() == 3 &&
               mc500info.isSuccessful()) {
                return Resources.getString("S_MC_PROCESS_SUCCESSFUL_BC");
            }
            else if(!mc500info.isSuccessful())
                return text;
            else
                return Resources.getString("S_MC_PROCESS_SUCCESSFUL");
            
        case 602:
            ScanSetInfo mc602info = (ScanSetInfo)details;
            // The fax delivery codes pass the scan set's fax number as the single format argument.
            return Resources.format("S_MC_FAX_DELIVERY_SUCCEEDED",new String [] { mc602info.getFaxNumber() } );
        case 603:
            ScanSetInfo mc603info = (ScanSetInfo)details;
            return Resources.format("S_MC_FAX_DELIVERY_FAILED",new String [] { mc603info.getFaxNumber() } );
            
        default:
            return text;
        }
    }
    
    public final int getRecordId()
    {
        return recordId;
    }
    
    public final int getCode()
    {
        return code;
    }
    
    public final long getTimestamp()
    {
        DebugLog.debug("Message Timestamp: "+timestamp);
        
        // retrieve the timestamp specified by the server:
        java.util.Date timestampDate = new java.util.Date(timestamp);
        
        // build a calendar that we'll use to retrieve the year/month/day/hour/minute/second/milli fields:
        Calendar cal = Calendar.getInstance();
        cal.setTime(timestampDate);
        
        
        // build a calendar for the GMT timezone and set the date-fields to the same value as the 
        // previous calendar:
        Calendar gmtCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        
        // Copies the local-zone field values into a GMT calendar, so the result is shifted by the
        // local offset at that instant. In a zone at +2 hours, a stored 08:00 GMT reads as 10:00
        // local and comes back as 10:00 GMT, two hours later. At zero offset the value is
        // unchanged, and the stored field itself is never modified.
        gmtCal.set(Calendar.YEAR, cal.get(Calendar.YEAR));
        gmtCal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
        gmtCal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
        gmtCal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
        gmtCal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
        gmtCal.set(Calendar.SECOND, cal.get(Calendar.SECOND));
        gmtCal.set(Calendar.MILLISECOND, cal.get(Calendar.MILLISECOND));
        
        return gmtCal.getTime().getTime();
        
    }
    
    public final void setRecordId(int value)
    {
        recordId = value;
    }
    
    // Compares two messages, and determines which one was sent most recently:
    public final int evaluate(Object o1, boolean bRecentFirst)
    {
        // The argument must be a ServerMessage, or the cast throws ClassCastException. Raw
        // timestamps are compared, not the shifted getTimestamp value. With bRecentFirst true, an
        // older message than the argument returns -1 and a newer one returns 1; the signs swap
        // when it is false, and equal timestamps give 0.
        ServerMessage comp = (ServerMessage)o1;
        if(timestamp < comp.timestamp)
        {
            if(bRecentFirst) return -1;
            else return 1;
        }
        else if(timestamp > comp.timestamp)
        {
            if(bRecentFirst) return 1;
            else return -1;
        }
        
        return 0;
    }
    
    // Restores this message from the given chunk of data:
    public final void restore(byte[] chunk, int recordId)
    {
        // recordId is set before reading, so it is kept even if the chunk is truncated.
        this.recordId = recordId;
        
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(chunk);
            DataInputStream dis = new DataInputStream(bis);
            // Fields are read in exactly the order toBytes writes them: int code, UTF key, long
            // timestamp, boolean read, UTF subject, UTF text, then the details.
            this.code = dis.readInt();
            this.key = dis.readUTF();
            this.timestamp = dis.readLong();
            this.read = dis.readBoolean();
            this.subject = dis.readUTF();
            this.text = dis.readUTF();
            
            // Whether details are read is decided from the code alone, not from any marker in the
            // bytes, using the same codes as the XML constructor.
            switch(this.code)
            {
            // Application Info:
            case 101:
                details = new AppInfo();
                details.readFrom(dis);
                break;
            
            case 301:
            case 302:
            case 500:
            case 603:
            case 602:
                details = new ScanSetInfo();
                details.readFrom(dis);
                break;
            }
            
            // Recycle the resources we used:
            dis.close();
            bis.close();
        }
        catch (IOException exc)
        {
            // On an IOException, such as a chunk that ends early, the fields read before it keep
            // their new values and the rest keep their old ones.
            exc.printStackTrace();
        }
    }
    
    // Returns the persistance encoding of this message:
    public final byte[] toBytes()
    {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
        
            DebugLog.debug("MC: "+code+"\n"+
                           "MK: "+key+"\n"+
                           "TS: "+timestamp+"\n"+
                           "Read: "+read+"\n"+
                           "Title: "+subject+"\n"+
                           "Text: "+text);
            
            // writeUTF throws an IOException for a string longer than 65535 encoded bytes; it is
            // printed below and the method returns null.
            dos.writeInt(code);
            dos.writeUTF(key);
            dos.writeLong(timestamp);
            dos.writeBoolean(read);
            dos.writeUTF(subject);
            dos.writeUTF(text);
            
            // Details are appended only when present, after the six fixed fields that restore
            // reads first.
            if(details != null) {
                details.writeTo(dos);
            }
            
            // Prepare and send the result:
            dos.close();
            bos.close();
            // toByteArray still works after close, because closing a ByteArrayOutputStream has no
            // effect on its buffer.
            return bos.toByteArray();
        }
        catch(IOException exc)
        {
            exc.printStackTrace();
            return null;
        }
    }

    public final Persistable getDetails()
    {
        return details;
    }
}
