/*
 * Exercises DataPipe over real loopback sockets under Robolectric. Each test gets a fresh free
 * port, a receiving pipe whose data and exception listeners feed two blocking queues, and a
 * sending pipe on the same port. Sending and receiving run on other threads, so tests poll those
 * queues with timeouts rather than checking them at once. setUp starts the receiver and tearDown
 * closes it, so its port is released between tests.
 */
package synetix.extras.datapipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataPipeTest {
	protected int port;
	protected DataPipe<String> receiver, sender;
	/**
	 * Filled on the receiver's thread and polled by the test thread, so a blocking queue hands
	 * each list across threads.
	 */
	protected BlockingQueue<List<String>> received = new LinkedBlockingQueue<List<String>>();
	protected BlockingQueue<Exception> errors = new LinkedBlockingQueue<Exception>();
	protected ExceptionListener except_listener = new ExceptionListener(){
		@Override
		public void performExceptionAction(Exception e){
			errors.add(e);
		}
	};

	@Before
	public void setUp() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Binding port 0 lets the system pick a free port; closing it at once leaves that number
		// for the receiver to bind.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		receiver = new DataPipe<String>(activity, port);
		receiver.addDataReceivedListener(new DataReceivedListener<String>(){
			@Override
			public void performDataReceivedAction(List<String> data_list){
				received.add(data_list);
			}
		});
		receiver.setExceptionListener(except_listener);
		receiver.initReceiver();
		// The sender shares the port so its sendData reaches the receiver; its own receiver is
		// never started.
		sender = new DataPipe<String>(activity, port);
	}

	@After
	public void tearDown(){
		// closeFreesPort has already closed this pipe once, so this second close must not fail.
		receiver.close();
	}

	@Test
	public void sentListReachesReceiversListener() throws Exception {
		List<String> data_list = Arrays.asList("first", "second", "third");
		List<String> got = null;
		// a send before the receiver listens is refused: send again
		for(int i = 0; got == null && i < 20; i++){
			sender.sendData(data_list, "127.0.0.1");
			// poll gives null after one second with nothing, which keeps the loop going; a late
			// list from an earlier send can satisfy a later poll, so up to 20 tries take about 20
			// seconds.
			got = received.poll(1, TimeUnit.SECONDS);
		}
		// List equality compares elements in order, so the received list matches whatever List
		// type it arrives as.
		assertEquals(data_list, got);
	}

	@Test
	public void adminTokenIsTakenSilentlyAndStrayGoesToExceptionListener() throws Exception {
		// Each writeObject opens its own connection, so the token and the string are read
		// separately.
		writeObject(new AdminToken());
		writeObject("stray");
		Exception e = errors.poll(10, TimeUnit.SECONDS);
		assertTrue(e instanceof ClassCastException);
		// The message names String, which shows this first error comes from the stray string and
		// not from the token sent before it.
		assertTrue(e.getMessage().startsWith("class java.lang.String"));
		// a class that the pipe was not given is not read: the pipe may shut the socket before all is sent
		try {
			writeObject(new ArrayList<Object>(Arrays.asList(new Date())));
		} catch (SocketException refused) {
		}
		assertTrue(errors.poll(10, TimeUnit.SECONDS) instanceof InvalidClassException);
		// None of the three objects reached the data listener.
		assertTrue(received.isEmpty());
	}

	@Test
	public void failedSendGoesToExceptionListener() throws Exception {
		// A failed send is reported through the sending pipe's own receiver, so the listener must
		// be set on the sender too.
		sender.setExceptionListener(except_listener);
		// The .invalid top-level domain is reserved and never resolves, so the connect fails
		// before any data is written.
		sender.sendData(Arrays.asList("lost"), "nohost.invalid");
		assertTrue(errors.poll(10, TimeUnit.SECONDS) instanceof UnknownHostException);
	}

	@Test
	public void closeFreesPort() throws Exception {
		receiver.close();
		// Binding the same port throws if it is still held, so this line passing is the test.
		new ServerSocket(port).close();
	}

	/**
	 * Writes one object on a raw socket, without DataPipe framing, then closes it. Connecting is
	 * retried because the receiver's thread may not be listening yet: attempts run for i from 0 to
	 * 100, with a 20 ms sleep after each refusal, so the last refusal is rethrown after about 2
	 * seconds.
	 */
	protected void writeObject(Object obj) throws Exception {
		Socket socket = null;
		for(int i = 0; socket == null; i++){
			try {
				socket = new Socket("127.0.0.1", port);
			} catch (ConnectException e) {
				if(i == 100)
					throw e;
				Thread.sleep(20);
			}
		}
		ObjectOutputStream output = new ObjectOutputStream(socket.getOutputStream());
		output.writeObject(obj);
		output.close();
	}
}
