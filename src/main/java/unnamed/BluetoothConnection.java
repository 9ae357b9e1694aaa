/*
 * Connects to a Bluetooth device over an RFCOMM socket, runs one background task that reads frames
 * from the socket's input stream and hands them to a FrameDispatcher, and exposes the socket's
 * output stream for writing. The listener given to the constructor is registered with that
 * dispatcher, so it receives whatever the read task passes on. openConnection must run before
 * startReading and getOutputStream, because both check that the socket is connected; connect in
 * the base class calls the first two in that order. close stops the read executor before it
 * flushes and closes the streams and the socket.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BluetoothConnection extends ReaderConnection
{
  private static final String className = BluetoothConnection.class.getSimpleName();
  private static TagLogger logger =new TagLogger(className);

  /**
   * The same service UUID is used for both the secure and the insecure socket, so only the
   * security mode differs between the two paths.
   */
  private static UUID serialPortUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  private FrameDispatcher dataHandler =new  FrameDispatcherImpl();
  private BluetoothDevice device;
  private BluetoothSocket socket;
  private ExecutorService readExecutor;
  private boolean secure;
  private FrameReaderTask reader;

  public BluetoothConnection(FrameListener listener, BluetoothDevice device, boolean secure)
  {
    super();
    this.dataHandler.addListener(listener);
    this.device = device;
    this.secure = secure;
  }

  @Override
  public void openConnection() throws ReaderException
  {
    try
    {
      if(secure)
        {
          logger.parseCount("openSession : use Secure RFComm Mode");
          socket = device.createRfcommSocketToServiceRecord(serialPortUuid);
        }
      else
        {
          logger.parseCount("openSession : use Insecure RFComm Mode");
          socket = device.createInsecureRfcommSocketToServiceRecord(serialPortUuid);
        }

      logger.parseCount("openSession: calling connect on socket");
      // Blocks until the connection succeeds or fails; a failure surfaces as the IOException
      // handled below.
      socket.connect();

      logger.parseCount("openSession: starting continuous read");
    }
    catch (IOException e) {
      logger.error("ERROR", e);
      // The socket can already exist when connect fails, so it is closed here before the error is
      // rethrown as a ReaderException with ERROR state.
      if (socket != null)
      {
        try { socket.close(); } catch (IOException closeError) { logger.error("ERROR", closeError); }
      }
        throw new ReaderException(ConnectionState.ERROR,"Connection to device failed with exception", e);
      }
    }

  @Override
  public void startReading() throws ReaderException
  {
    // A task started by an earlier call is interrupted before a new executor and task take over
    // the stream.
    if (readExecutor != null)
      readExecutor.shutdownNow();
    readExecutor = Executors.newSingleThreadExecutor();
		try
		{
			if (!socket.isConnected())
			 throw new ReaderException(ConnectionState.ERROR,"Read failed : Socket is not connected", new SocketException("Socket not connected"));
		 reader = new FrameReaderTask(socket.getInputStream(), dataHandler);
		}
      catch (IOException e) {
		 logger.error("ERROR", e);
       throw new ReaderException(ConnectionState.ERROR,"IOException while using InputStream", e);
      }

   readExecutor.submit(reader);
 }

  @Override
  public final synchronized void close() throws ReaderException
  {
    if (reader != null)
    {
      reader = null;
    }
    // shutdownNow interrupts the read task's thread before the streams it reads are closed.
    if (readExecutor != null)
    {
      readExecutor.shutdownNow();
      readExecutor = null;
    }
    if (socket != null)
    {
      try
      {
        logger.parseCount("closeSession: flush outputStream");
        socket.getOutputStream().flush();
        logger.parseCount("closeSession: close inputStream");
        socket.getInputStream().close();
        logger.parseCount("closeSession: close outputStream");
        socket.getOutputStream().close();
        logger.parseCount("closeSession: close socket");
        socket.close();
        logger.parseCount("closeSession: set socket to null");
        socket = null;
      }
      catch (IOException e)
      {
		// The socket is closed once more, and because socket is not set to null on this path, a
		// later close will try again.
		logger.error("ERROR", e);
        try { socket.close(); } catch (IOException closeError) { logger.error("ERROR", closeError); }
        throw new ReaderException(ConnectionState.ERROR,"IOException encountered during session closure", e);
      }
    }
  }

  @Override
  public OutputStream getOutputStream() throws ReaderException
  {
    try {
      if(socket.isConnected())
        return socket.getOutputStream();
      else
        throw new ReaderException(ConnectionState.ERROR,"Write failed : Socket is not connected", new SocketException("Socket not connected"));
    } catch (IOException e) {
      logger.error("ERROR", e);
      throw new ReaderException(ConnectionState.ERROR,"IOException while using OutputStream", e);
    }
  }
}
