/*
 * Gives a do-nothing base listener; subclasses override performDataReceivedAction to handle each
 * list of serializable items received.
 */
package synetix.extras.datapipe;

import java.io.Serializable;
import java.util.EventListener;
import java.util.List;

public class DataReceivedListener<D extends Serializable> implements EventListener{
	
	public DataReceivedListener(){
		
	}
	
	public void performDataReceivedAction(List<D> data_list){
		
	}

}
