/*
 * Static string helpers: escaping text for XML, percent-encoding for URLs, turning hex text into
 * bytes, and removing quoted-printable soft line breaks.
 */
package unnamed;

import com.dalritia.DebugLog;

public  final class TextUtil {

    public  static String escapeXml(String in) {
        
        // null becomes an empty string, not null.
        if (in==null) return "";
        
        StringBuffer out = new StringBuffer();
        char current = 0;
        
        for (int i = 0; i < in.length(); i++) {
            current = in.charAt(i); // NOTE: No IndexOutOfBoundsException caught here; it should not happen.
            
            switch (current) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '\n':
                case '\r':
                // Newline, carriage return and tab are kept literally rather than escaped.
                case '\t':
                    out.append(current);
                    break;
                default:
                    // Other control characters become hex references. Example: 0x01 gives "&#x1;".
                    if ((current >= 0x00) && (current <= 0x1f)) {
                        out.append("&#x" + Integer.toHexString(current) + ";");
                    } else {
                        // Characters from 0x20 up, quotes and apostrophes included, are copied
                        // unchanged.
                        out.append(current);
                    }
                    break;
            }
        }
        
        return out.toString();
    }
    
     public  static String urlEncode(String input) {
        
        
        DebugLog.debug("UrlEncode Input:"+input);
        // null is logged and then returned as null.
        if (input==null) return null;
        
        StringBuffer result=new StringBuffer();
        
        int c;
        
        for(int i=0;i<input.length();)
        {
            c=(int)input.charAt(i++);
            // Only ASCII letters and digits are kept. Every other char becomes % plus lowercase
            // hex: a space gives "%20" and "." gives "%2e".
            if (c>='0'&&c<='9'||c>='A'&&c<='Z'||c>='a'&&c<='z')
                result.append((char)c);
            else
            {
                result.append("%");
                // Pads a single hex digit, so a tab gives "%09" rather than "%9".
                if (c<=0x0f) result.append("0");
                result.append(Integer.toHexString(c));
            }
        }
        
        
        DebugLog.debug("UrlEncode Output:"+result.toString());
        return result.toString();
    }
    
    /**
     * Converts a hex string to a byte array.
     * @param input the hex string to convert
     * @return the converted bytes
     */
    public  static byte[] hexToBytes(String input) {
        
        // Two chars make one byte, and an odd final char is ignored: "0aff" gives {0x0a, -1}.
        // Non-hex text throws NumberFormatException.
        byte data[] = new byte[input.length()/2];
        
        for(int i=0;i<data.length;i++)
            
            data[i] = (byte)Integer.parseInt(input.substring(i<<1, (i<<1)+2), 16);
        
        return data;
    }
    
    /**
     * Only removes each "=\r\n" soft line break; other =XX escapes are left as they are.
     * "ab=\r\ncd" gives "abcd": "ab" is appended, last moves to 5, no further match sets pos to 7,
     * and "cd" is appended.
     */
    public  static String decodeQuotedPrintable(String input) {
        DebugLog.debug("decodeQutoedPrintable:");
        
        StringBuffer out = new StringBuffer();
        int last=0,pos;
        String search="=\r\n";
        
        do {
            pos=input.indexOf(search, last);
            
            if (pos<0) pos=input.length();
            
            out.append(input.substring(last, pos));
            // last skips the three chars of the break; the loop ends once pos reaches the input
            // length.
            last=pos+search.length();
            DebugLog.debug("last/next: "+last+"/"+pos);
            
        }while(pos<input.length());
        
        DebugLog.debug("Decoded: "+out.toString());
        
        return out.toString();
    }
}
