/*
 * Runs a background thread that listens on one TCP port and reads one serialized object from each
 * incoming connection. The object is read through a filtered ObjectInputStream that only resolves
 * allowlisted classes. If it is a List, it is handed to every registered DataReceivedListener in
 * the order they were added; an AdminToken is accepted and dropped. Failures to bind, accept, read
 * or resolve a class go to the optional ExceptionListener. The loop stops once proceed is cleared;
 * close also closes the server socket so that a blocked accept returns.
 */
package synetix.extras.datapipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SocketReceiverDaemon<D extends Serializable> extends Thread{
	protected int port;
	protected List<DataReceivedListener<D>> data_received_listeners;
	protected ExceptionListener except_listener;
	/**
	 * Volatile because the accept loop reads it while flagNotProceed or close clear it from
	 * another thread.
	 */
	protected volatile boolean proceed;
	protected volatile ServerSocket serverSocket;
	/**
	 * Fully qualified class names that resolveClass lets through; arrays are checked by their
	 * innermost component type.
	 */
	protected Set<String> accepted_classes;
	
	// data_classes: the classes that the received lists hold; no other class is read
	public SocketReceiverDaemon(int port, Class<?>... data_classes){
		this.port = port;
		// The base set covers the list types a sender is likely to serialize (Arrays$ArrayList is
		// what Arrays.asList returns), plus String and AdminToken, so list payloads and tokens
		// pass alongside the caller's data classes.
		accepted_classes = new HashSet<String>(Arrays.asList("java.util.ArrayList", "java.util.LinkedList",
				"java.util.Arrays$ArrayList", "java.lang.String", AdminToken.class.getName()));
		for(Class<?> data_class : data_classes)
			accepted_classes.add(data_class.getName());
		data_received_listeners = new LinkedList<DataReceivedListener<D>>();
		except_listener = null;
		proceed = true;
		serverSocket = null;
	}
	
	public void addDataReceivedListener(DataReceivedListener<D> dr_listener){
		data_received_listeners.add(dr_listener);
	}
	
	public void performDataReceivedActions(List<D> data_list){
		for(DataReceivedListener<D> dr_listener : data_received_listeners){
			dr_listener.performDataReceivedAction(data_list);
		}
	}
	
	public void setExceptionListener(ExceptionListener except_listener){
		this.except_listener = except_listener;
	}
	
	public void performExceptionAction(Exception e){
		if(except_listener!=null)
			except_listener.performExceptionAction(e);
	}
	
	public synchronized void flagNotProceed(){
		// This alone does not unblock a pending accept, so the loop only ends after one more
		// connection is handled; close also closes the socket.
		proceed = false;
	}
	
	@SuppressWarnings({ "unchecked" })
	protected void castInput(Object input_obj){
		List<D> data_list = null;
		try
		{
			// Generics are erased, so this only checks that the object is a List; elements are not
			// checked against D here.
			data_list = (List<D>)input_obj;
		}
		catch(Exception e1)
		{
			try {
				// Reached only for non-List objects: an AdminToken returns silently without
				// notifying listeners, and anything else throws ClassCastException, which is
				// reported.
				AdminToken token = (AdminToken)input_obj;
			} catch (Exception e2) {
				performExceptionAction(e2);
			}
			return;
		}		
		performDataReceivedActions(data_list);		
	}
	
	public void run(){
		try {
			// If the port cannot be bound, the outer catch reports it and the thread ends without
			// entering the loop.
			serverSocket = new ServerSocket(port);
			while(proceed){
				Socket client = null;
				try {
					// Blocks until a client connects; when close closes the socket, this throws,
					// the inner catch reports it, and the loop then sees proceed as false.
					client = serverSocket.accept();
					InputStream inputstream = client.getInputStream();
					ObjectInput input = new ObjectInputStream(inputstream){
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
							// The class is resolved first so that the check can use the real Class
							// and inspect array types.
							Class<?> c = super.resolveClass(desc);
							Class<?> base = c;
							// Unwraps nested arrays, so String[][] is checked as String; primitive
							// arrays like int[] pass without a lookup.
							while(base.isArray())
								base = base.getComponentType();
							if(!base.isPrimitive() && !accepted_classes.contains(base.getName()))
								throw new InvalidClassException(desc.getName(), "not accepted");
							return c;
						}
					};
					// Exactly one object is read per connection; a rejected class surfaces here as
					// InvalidClassException and is reported like any other failure.
					castInput(input.readObject());
					input.close();
				} catch (Exception e) {					
					performExceptionAction(e);
				} finally {
					if(client!=null){
						try {
							// Errors on close are ignored so one bad client does not stop the
							// accept loop.
							client.close();
						} catch (IOException e) {
							
						}
					}
				}
			}
			serverSocket.close();
		} catch (Exception e) {			
			performExceptionAction(e);
		}
	}
	
	public void close(){
		proceed = false;
		if(serverSocket!=null){
			try {
				serverSocket.close();
			} catch (IOException e) {
				
			}
		}
	}
}
