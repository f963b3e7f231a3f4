/*
 * Contract for objects that save their state to a DataOutputStream and restore it from a
 * DataInputStream; either direction may throw IOException.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Persistable
{
  public void readFrom(DataInputStream stream) throws IOException;
  public void writeTo(DataOutputStream stream) throws IOException;
}
