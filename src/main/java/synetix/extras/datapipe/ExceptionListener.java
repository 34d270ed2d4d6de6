/*
 * Listener base whose exception callback does nothing; subclasses override performExceptionAction
 * to react.
 */
package synetix.extras.datapipe;

import java.util.EventListener;

public class ExceptionListener implements EventListener{
	
	public ExceptionListener(){
		
	}
	
	public void performExceptionAction(Exception e){
		
	}

}
