// Stand-in for the ID card middleware, its reader and its card: the card is stubs/card.p12, PIN 123456.
package qatarid.jio.pki;

import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Base64;

public class PKIFacade
{
	KeyStore card = null;
	
	public String initializeReader() throws Exception
	{
		card = KeyStore.getInstance(new File("stubs/card.p12"), (char[])null);
		
		return "Stand-in reader of stubs/card.p12";
	}
	
	public Certificate getSignCertificate() throws Exception
	{
		return card.getCertificate("card");
	}
	
	public String signData(String pin, byte[] data, boolean hashmode) throws Exception
	{
		Signature signature = Signature.getInstance(hashmode ? "NONEwithRSA" : "SHA256withRSA");
		signature.initSign((PrivateKey)card.getKey("card", pin.toCharArray()));
		signature.update(data);
		
		return Base64.getEncoder().encodeToString(signature.sign());
	}
}
