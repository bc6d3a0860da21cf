/*
 * Declares callbacks that read flags, objects and named entries from a DataInputStream, and test
 * whether an int pair is accepted.
 */
import java.io.DataInputStream;

public interface DataParser {

  boolean readFlag(DataInputStream dataIS, int param);

  Object readObject(DataInputStream dataIS, int obj1, int obj2, int param);

  boolean readNamedEntry(DataInputStream dataIS, String param, int objA, int objB, int objC, int objD);

  boolean accepts(int dX, int dY);
}
