/*
 * Empty serializable token type with a fixed serialVersionUID and no fields.
 */
package synetix.extras.datapipe;

import java.io.Serializable;

public class AdminToken implements Serializable{
	
	private static final long serialVersionUID = 4183205518377412036L;

}
