// Stand-in for the web signing client and its remote service, not to be had here: contacts nothing, signs with the stand-in card.
package qatarid.jio.webcomponents;

import java.util.Base64;

import qatarid.jio.pki.PKIFacade;

public class IDClient
{
	public static String InitializeVSC(String url)
	{
		return "Stand-in virtual smart card client for " + url;
	}
	
	public String signData(String pin, String data) throws Exception
	{
		PKIFacade card = new PKIFacade();
		card.initializeReader();
		
		return card.signData(pin, Base64.getDecoder().decode(data), false);
	}
}
