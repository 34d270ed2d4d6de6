package synetix.extras.datapipe;

import android.app.Activity;

import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.List;

public class DataPipe<D extends Serializable>{
	protected Activity activity;
	protected int port;
	protected SocketReceiverDaemon<D> receiver;
	
	// data_classes: the classes that the received lists hold; no other class is read
	public DataPipe(Activity activity, int port, Class<?>... data_classes){
		this.activity = activity;
		this.port = port;
		receiver = new SocketReceiverDaemon<D>(port, data_classes);
	}
	
	public void addDataReceivedListener(DataReceivedListener<D> dr_listener){
		receiver.addDataReceivedListener(dr_listener);
	}
	
	public void setExceptionListener(ExceptionListener except_listener){
		receiver.setExceptionListener(except_listener);
	}
	
	public void initReceiver(){
		receiver.start();
	}
	
	// waits for the receiver to end, so that its port is free on return
	public void close(){
		receiver.close();
		try {
			receiver.join();
		} catch (InterruptedException e) {
			
		}
	}
	
	// sends on its own thread: callers may be on Android's main thread
	public void sendData(final List<D> data_list, final String ip_address){
		new Thread(){
			public void run(){
				try {
					Socket socket = new Socket(ip_address, port);
					ObjectOutputStream output = new ObjectOutputStream(socket.getOutputStream());
					output.writeObject(data_list);
					output.close();
				} catch (Exception e) {
					receiver.performExceptionAction(e);
				}
			}
		}.start();
	}
}
