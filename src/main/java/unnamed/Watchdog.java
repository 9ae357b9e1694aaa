/*
 * Pings the reader every two seconds on one scheduled thread and reports through WatchdogListener
 * when responses stop or a ping cannot be sent. onPingReceived records the time of each response,
 * and the scheduled task compares it with the clock before each ping. Either report cancels the
 * task and shuts the executor down, as stop does; stop requires start to have run first.
 */
package unnamed;

import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Watchdog
{
	private static final String className = Watchdog.class.getSimpleName();
	private static final TagLogger logger = new TagLogger(className);

	private ScheduledFuture pingTask;
	private ScheduledExecutorService executor;
	private EmbiCoreApi api;
	private int unansweredPings;
	private long lastPingTime;
	private WatchdogListener listener;

	public Watchdog(EmbiCoreApi api, WatchdogListener listener)
	{
		this.api = api;
		unansweredPings = 0;
		this.listener = listener;
		// -1 marks that no response has been seen, which lets pings run until the first one
		// arrives.
		lastPingTime = -1;
	}

	public void start()
	{
		logger.parseCount("Watchdog : Launch process - Started.");

		Runnable pingProgram = new Runnable()
		{
			public void run()
			{
				logger.parseCount("Watchdog : Launch process runnable - Started.");

				// Ping while a response arrived within the last 4 seconds or none is expected yet
				if ((lastPingTime + 4000) >= Calendar.getInstance().getTimeInMillis() || lastPingTime == (-1))
				{
					try
					{
						logger.parseCount("Watchdog: Send ping command.");
						api.ping();
					}
					catch (ReaderException ex)
					{
						logger.parseCount("Watchdog: Error while sending ping command!");
						if (listener != null)
						{
							listener.onPingFailed();
							pingTask.cancel(true);
							executor.shutdown();
						}
					}
				}
				else
				{
					// With a last response at 10 000 ms, a tick at 13 000 still pings since 14 000
					// >= 13 000, but a tick at 15 000 lands here.
					logger.parseCount("Watchdog: Not responding since 4 seconds!");
					listener.onNotResponding();
					pingTask.cancel(true);
					executor.shutdown();
				}

				logger.parseCount("Watchdog : Launch process runable - Ended.");
			}
		};

		executor = Executors.newScheduledThreadPool(1);
		// Initial delay 0, so the first ping is sent at once, then every 2 seconds.
		pingTask = executor.scheduleAtFixedRate(pingProgram, 0, 2, TimeUnit.SECONDS);

		logger.parseCount("Watchdog : Launch process - Ended.");
	}

	public void onPingReceived(CommandResponse cr)
	{
		logger.parseCount("Watchdog: Ping notification received!");
		lastPingTime = Calendar.getInstance().getTimeInMillis();
		logger.parseCount("Watchdog: Ping notification received - Ended. mNbAnswerAsked = " + unansweredPings);
	}

	public void stop()
	{
		logger.parseCount("Watchdog: Process stopped by the user!");
		pingTask.cancel(true);
		executor.shutdown();
	}
}
