/*
 * Opens a Bluetooth session to the reader, builds the command API on the connection's output
 * stream, and turns each received frame into handler messages plus a connection-state update.
 * openSession must run before closeSession, onFrameReceived or getApi, since it creates the
 * connection and api they use. Frames arrive through onFrameReceived because this object is the
 * connection's listener, and in continuous mode a Watchdog is fed each response and reports
 * silence or ping failures back through the WatchdogListener methods. The state field holds the
 * last posted status and decides whether an ordinary successful response resets it to idle.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ReaderConnector implements WatchdogListener, FrameListener
{
  /**
   * Static, so each new connector replaces it with an equal logger built from the same class name.
   */
  private static TagLogger logger;
  private static final String className = ReaderConnector.class.getName();

  ReaderConnection connection;
  private EmbiCoreApi api;
  private Gen2Api gen2Api;
  private boolean continuousMode;
  private Watchdog watchdog;
  private ConnectionState state;
  /**
   * Command codes whose successful response marks a continuous RFID operation as running;
   * barcodeStartTags does the same for barcode.
   */
  private List<Integer> rfidStartTags;
  private List<Integer> barcodeStartTags;
  private Handler handler;
  private long lastResponseTime;

public ReaderConnector(Handler hand)
  {
	logger = new TagLogger(className);
	handler = hand;
	  rfidStartTags = new ArrayList<Integer>();
	  rfidStartTags.add(Command.START_SEARCH_TAG.getCode());
	  rfidStartTags.add(Command.START_SEARCH_TAG_LIST.getCode());
	  rfidStartTags.add(Command.START_SEARCH_TAG_WITH_MASK.getCode());
	  rfidStartTags.add(Command.SEARCH_SINGLE_TAG.getCode());
	  rfidStartTags.add(Command.SEARCH_SINGLE_TAG_WITH_MASK.getCode());
	  rfidStartTags.add(Command.SEARCH_MULTIPLE_TAG.getCode());
	  rfidStartTags.add(Command.START_INVENTORY.getCode());
	  rfidStartTags.add(Command.START_INVENTORY_v2.getCode());

	  rfidStartTags.add(Command.GEN2_CONTINUOUS_READ_OPERATION.getCode());
	  rfidStartTags.add(Command.GEN2_CONTINUOUS_WRITE_OPERATION.getCode());
	  rfidStartTags.add(Command.GEN2_CONTINUOUS_LOCK_OPERATION.getCode());
	  rfidStartTags.add(Command.GEN2_CONTINUOUS_KILL_OPERATION.getCode());

	  barcodeStartTags = new ArrayList<Integer>();
	  barcodeStartTags.add(Command.START_MULTIPLE_BARCODE.getCode());
  }

  public final synchronized void openSession(BluetoothDevice device, boolean secureConnection, boolean continuousReading) throws ReaderException
  {
		logger.verbose("openSession: started");
	      connection = new BluetoothConnection(this, device, secureConnection);
	      // connect opens the socket and starts the read task, so getOutputStream below finds the
	      // socket connected.
	      connection.connect();// Creation Input & Output Stream

		logger.verbose("openSession: instanciating EmbiCoreAPI");
		api = new EmbiCoreApi(connection.getOutputStream(), null, logger);

		logger.verbose("openSession: instanciating EmbiGen2Api");
		gen2Api = new Gen2Api(api);

		continuousMode = continuousReading;
		if (continuousMode)
		{
			watchdog = new Watchdog(api, this);
			watchdog.start();
		}
      postStatus(ConnectionState.CONNECTED_IDLE);
	    logger.verbose("openSession: ended");
  }

  public final synchronized void closeSession() throws ReaderException, InstantiationException
  {
	  logger.verbose("closeSession: starting");

	  // The watchdog is stopped first so its scheduled pings end before the stream they write to
	  // is closed.
	  if (watchdog != null)
      {
          watchdog.stop();
          watchdog = null;
      }

      // clean
      connection.close();
      postStatus(ConnectionState.DISCONNECTED);

		logger.verbose("closeSession: instanciating EmbiCoreAPI");

  }

  public void postStatus(ConnectionState cs)
  {
      state = cs;
      // Sends the state to the handler's target as the message object under the STATUS_MESSAGE
      // code.
      handler.obtainMessage(ReaderMessageType.STATUS_MESSAGE.getValue(), cs).sendToTarget();
  }

  @Override
  public void onFrameSent(byte[] frame)
  {

  }

  @Override
  public void onFrameReceived(byte[] frame)
  {
	  logger.verbose("Command Response : " + ByteUtils2.toHexString(frame));

	  lastResponseTime = Calendar.getInstance().getTimeInMillis();

	  CommandResponse response = api.parseResponse(frame);

      if(watchdog != null && continuousMode)
        watchdog.onPingReceived(response);

      // A successful START_INVENTORY_v2 response with tags is split into one message per tag, each
      // a copy carrying a single-element tag array; three tags give three HIGH_LEVEL_MESSAGE
      // posts, while an empty array or any other response is posted once as is.
      if (response.getCommand() == Command.START_INVENTORY_v2.getCode()  && response.getTagDtoArray() != null && response.isSuccess())
      {
          if (response.getTagDtoArray().length > 0)
          {
              for (TagData tag : response.getTagDtoArray())
              {
                  CommandResponse partialResponse = new CommandResponse();
                  partialResponse.setAntennaConfigurations(response.getAntennaConfigurations());
                  partialResponse.setCommand(response.getCommand());
                  partialResponse.setSelectFilter(response.getSelectFilter());
                  partialResponse.setIntegerArrayData(response.getIntegerArrayData());
                  partialResponse.setStringArrayData(response.getStringArrayData());
                  partialResponse.setSuccess(response.isSuccess());
                  partialResponse.setTagDtoArray(new TagData[] { tag });

                  handler.obtainMessage(ReaderMessageType.HIGH_LEVEL_MESSAGE.getValue(), partialResponse).sendToTarget();
              }
          }
          else
              handler.obtainMessage(ReaderMessageType.HIGH_LEVEL_MESSAGE.getValue(), response).sendToTarget();
      }
      else
          handler.obtainMessage(ReaderMessageType.HIGH_LEVEL_MESSAGE.getValue(), response).sendToTarget();

      // Failed responses leave the state unchanged. A successful start command sets the matching
      // continuous state, a stop command sets idle, and any other success sets idle only when no
      // continuous operation is running, so replies during an inventory keep the RFID state.
      if(response.isSuccess())
      {
          if (rfidStartTags.contains(response.getCommand()))
              postStatus(ConnectionState.CONNECTED_CONTINUOUS_RFID_OPERATION_ON);
          else if (barcodeStartTags.contains(response.getCommand()))
              postStatus(ConnectionState.CONNECTED_CONTINUOUS_BARCODE_OPERATION_ON);
          else if (response.getCommand() == Command.STOP_OPERATION.getCode() || response.getCommand() == Command.STOP_BARCODE.getCode()
                  || (state != ConnectionState.CONNECTED_CONTINUOUS_RFID_OPERATION_ON && state != ConnectionState.CONNECTED_CONTINUOUS_BARCODE_OPERATION_ON))
              postStatus(ConnectionState.CONNECTED_IDLE);
      }

	  // lastResponseTime was set on entry, so this logs how long this frame took to process.
	  Log.v("Duration", "Duration : " + (Calendar.getInstance().getTimeInMillis() - lastResponseTime) + " ms");
  }

  @Override
  public void onNotResponding()
  {
	  logger.verbose("Watchdog: Hardware not respond. Started.");
	  // Runs on the watchdog's executor thread; the DEVICE_DISCONNECTED message carries no object.
	  handler.obtainMessage(ReaderMessageType.DEVICE_DISCONNECTED.getValue(), null).sendToTarget();
	  logger.verbose("Watchdog: Hardware not respond. Ended");

  }

  @Override
  public void onPingFailed()
  {
	  logger.verbose("Watchdog: Send ping command error. Started.");
	  handler.obtainMessage(ReaderMessageType.DEVICE_DISCONNECTED.getValue(), null).sendToTarget();
	  logger.verbose("Watchdog: Send ping command error. Ended");
  }

  public EmbiCoreApi getApi() throws InstantiationException
  {
      // Null until openSession has created the API.
      return api;
  }
}
