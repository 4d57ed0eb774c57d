/*
 * Returns the hardware address of the first non-loopback interface that has one, as lowercase hex
 * without separators (bytes 0A 1B give "0a1b"), and throws if no interface has one.
 */
package signer.core;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HexFormat;

public class CryptoCore
{
	public String getUniqueID() throws Exception
	{
		for(NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces()))
		{
			byte[] address = network.getHardwareAddress();
			
			if(!network.isLoopback() && address != null)
				return HexFormat.of().formatHex(address);
		}
		
		throw new Exception("No network interface has a hardware address");
	}
}
