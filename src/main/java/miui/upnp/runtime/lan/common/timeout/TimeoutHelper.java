/*
 * Converts UPnP TIMEOUT header values of the form "Second-N" or "Second-infinite" to a number of
 * seconds and back, with 0 standing for infinite in both directions.
 */
package miui.upnp.runtime.lan.common.timeout;

import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.exception.UpnpException;

public class TimeoutHelper {
	public static int getSecond(String timeout) throws UpnpException {
		int second = 0;
		String[] array = timeout.split("-");
		if (array.length != 2) throw new UpnpException(UpnpError.INVALID_ARGUMENT, "invalid timeout: " + timeout);
		if (!array[0].equalsIgnoreCase("Second")) throw new UpnpException(UpnpError.INVALID_ARGUMENT, "invalid timeout: " + timeout);
		// The prefix and "infinite" match without case, so "second-INFINITE" gives 0 and
		// "Second-1800" gives 1800; "Second--5" splits into three parts and is rejected.
		if (!array[1].equalsIgnoreCase("infinite")) {
		   try {
				 second = Integer.valueOf(array[1]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				throw new UpnpException(UpnpError.INVALID_ARGUMENT, "invalid timeout: " + timeout);
			}
		}
		return second;
   }
   
   public static String getTimeout(int second) {
   	return (second == 0) ? "Second-infinite" : String.format("Second-%d", second);
   }
}
