package synetix.extras.datapipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;

public class SocketReceiverDaemon<D extends Serializable> extends Thread{
	protected int port;
	protected List<DataReceivedListener<D>> data_received_listeners;
	protected ExceptionListener except_listener;
	protected volatile boolean proceed;
	protected volatile ServerSocket serverSocket;
	
	public SocketReceiverDaemon(int port){
		this.port = port;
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
		proceed = false;
	}
	
	@SuppressWarnings({ "unchecked" })
	protected void castInput(Object input_obj){
		List<D> data_list = null;
		try
		{
			data_list = (List<D>)input_obj;
		}
		catch(Exception e1)
		{
			try {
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
			serverSocket = new ServerSocket(port);
			while(proceed){
				Socket client;
				try {
					client = serverSocket.accept();
					InputStream inputstream = client.getInputStream();
					ObjectInput input = new ObjectInputStream(inputstream);
					castInput(input.readObject());
					input.close();
				} catch (Exception e) {					
					performExceptionAction(e);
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
