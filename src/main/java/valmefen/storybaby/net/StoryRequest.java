/*
 * Describes one service call: an action name plus ordered arguments, stamped with its creation
 * time and the Android release. HttpApi sends the arguments in list order as Arg1, Arg2 and so on.
 */
package valmefen.storybaby.net;

import android.os.Build;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class StoryRequest implements Serializable {
	public Date timestamp;
	public ArrayList args;
	public String clientOs;
	public String action;

	public StoryRequest() {
		timestamp = new Date();
		args = new ArrayList();
		clientOs = "Android " + Build.VERSION.RELEASE;
	}

	public void addArg(Object arg) {
		args.add(arg);
	}

	public Object getArg(int index) {
		return args.get(index);
	}
}
