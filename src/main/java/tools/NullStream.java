package tools;

import java.io.OutputStream;

public class NullStream {

  /**
   * @return an instance of the given stream class that discards all that is
   * written to it.
   */
  public static <T extends OutputStream> T out(Class<T> type) {
    try {
      return type.getConstructor(OutputStream.class).newInstance(OutputStream.nullOutputStream());
    } catch (ReflectiveOperationException ex) {
      throw new IllegalArgumentException("Cannot create a discarding " + type.getName(), ex);
    }
  }
}
