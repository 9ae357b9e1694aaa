/*
 * Base for reader connections: connect runs openConnection and then startReading under the
 * instance lock. Any exception from openConnection is logged and rewrapped as an ERROR
 * ReaderException, while exceptions from startReading pass through unchanged.
 */
package unnamed;

import java.io.OutputStream;

public abstract class ReaderConnection
{
  private static final String className = ReaderConnection.class.getSimpleName();
  private static final TagLogger logger = new TagLogger(className);

  public abstract void openConnection() throws ReaderException;

  public abstract void startReading() throws ReaderException;

  public abstract void close() throws ReaderException;

  public abstract OutputStream getOutputStream() throws ReaderException;

  public final synchronized void connect() throws ReaderException
  {
    try
    {
      openConnection();
    }
    catch (Exception e)
    {
         logger.error("ERROR", e);
		 throw new ReaderException(ConnectionState.ERROR,"Connection to device failed with exception", e);
    }

    startReading();
  }
}
