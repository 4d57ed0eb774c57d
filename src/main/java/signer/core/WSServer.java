/*
 * Serves a WebSocket endpoint that takes JSON requests naming an action, runs the matching
 * unique-ID, certificate, card-signing or web-signing step, and answers each message with one JSON
 * reply. On connect it sends a plain-text status block built from the static values in
 * Configuration. For "sign" and "websign" the handler calls back into the AdminPanel, which opens
 * a dialog and supplies the PIN or web signature the reply needs. So the panel must be given
 * through the AdminPanel constructor before those actions arrive. Each message builds fresh
 * CryptoCore and PKIFacade instances.
 */
package signer.core;

import com.cryptomathic.common.utils.Base64;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;
import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import qatarid.jio.pki.PKIFacade;
import qatarid.jio.webcomponents.IDClient;

public class WSServer extends WebSocketServer
{	
	final Logger logger = Logger.getLogger(WSServer.class);
	
	AdminPanel adminpanel = null;
	
	/**
	 * Binds to Configuration.port on the wildcard address and keeps the panel that the signing
	 * actions call back into.
	 */
	public WSServer(AdminPanel parent) throws UnknownHostException
	{
		super(new InetSocketAddress(Configuration.port));
		adminpanel = parent;
	}

	/**
	 * Binds to the given address without setting a panel.
	 */
	public WSServer(InetSocketAddress address) {
		super(address);
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) 
	{
		// Sent as plain-text lines rather than JSON, before any request is read.
		String status = "status : success\n" + 
						"port : " + Configuration.port + "\n" + 
						"version : " + Configuration.version + "\n" + 
						"publisher : " + Configuration.publisher;
		
		conn.send(status);

		logger.info("Connection opened : " + conn);
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) 
	{
		logger.info(conn + " disconnected from server.");
	}

	@Override
	public void onMessage(WebSocket conn, String message) 
	{	
		
		// org.json's append stores each value inside an array under its key, so a reply looks like
		// {"status":["success"],"value":[...]}.
		JSONObject response = new JSONObject();
		CryptoCore core = new CryptoCore();
		
		PKIFacade facade = new PKIFacade();
		IDClient client = null;
		
		try
		{
			JSONObject object = new JSONObject(message);
			String action = object.getString("action");
			
			// Action names match case-insensitively, so "GetUID" and "getuid" take the same
			// branch.
			if(action.equalsIgnoreCase("getuid"))
			{
				logger.info("Request to get Unique ID");
				String uid = core.getUniqueID();
				
				response.append("status", "success");
				response.append("value", uid);
				
				logger.debug(response);
			}
			else if(action.equalsIgnoreCase("getcertificate"))
			{
				logger.info("Request to retrieve certificate details");
				 
				String reader = facade.initializeReader();
				// The signing certificate is cast to X.509; the subject DN goes out as text, and
				// the whole certificate as Base64 of its DER encoding.
				String certDetails = ((X509Certificate)facade.getSignCertificate()).getSubjectDN().toString();
				
				response.append("status", "success");
				response.append("reader", reader);
				response.append("subject", certDetails);
				response.append("certificate", new String(Base64.encode(facade.getSignCertificate().getEncoded())));
				
				logger.debug(response);
			}
			else if(action.equalsIgnoreCase("sign"))
			{
				logger.info("Request to sign data");
				logger.debug(object);
				
				String data = object.getString("data");
				// hashmode arrives as a string; anything other than "true", ignoring case, parses
				// as false.
				boolean hashmode = Boolean.parseBoolean(object.getString("hashmode"));
				
				String reader = facade.initializeReader();
				
				// The certificate's common name is passed to the PIN dialog opened next.
				String name = new X500Parser(((X509Certificate)facade.getSignCertificate()).getSubjectX500Principal()).getCN();
				
				adminpanel.openIDClient(reader, name);
				
				String pin = adminpanel.getSandboxPIN();

				// The incoming data is Base64-decoded before signing, using the PIN the panel
				// returned.
				String signature = facade.signData(pin, Base64.decode(data), hashmode);
				
				response.append("status", "success");
				response.append("reader", reader);
				response.append("signature", signature);
				
				logger.debug(response);
			}
			else if(action.equalsIgnoreCase("websign"))
			{
				logger.info("Request to web sign data");
				logger.debug(object);
				
				client = new IDClient();
				
				String data = object.getString("data");
				
				logger.debug(Configuration.webSignURL);
				// The forwarding URL is set up before the panel receives the data and the client.
				String status = IDClient.InitializeVSC(Configuration.webSignURL);
				logger.info("Initialization status : " + status);
				
				adminpanel.openWebClient(data, client);
							
				String signature = adminpanel.getWebSignature();
				
				response.append("status", "success");
				response.append("signature", signature);
				
				logger.debug(response);
			}
			else
			{
				response.append("status", "failure");
				response.append("value", "Unable to parse action - " + action);
				
				logger.debug(response);
			}			
		}
		catch (Exception ex)
		{
			try 
			{
				ex.printStackTrace();
				response.append("status", "failure");
				response.append("value", ex.getLocalizedMessage());
				
				logger.debug(response, ex);
			} 
			catch (JSONException ex1) 
			{
				ex1.printStackTrace();
			}
		}
        
		// One reply is sent per message, after either the matching branch or the catch block.
		conn.send(response.toString());
		
	}

	public void onFragment(WebSocket conn, Framedata fragment) 
	{
		logger.info("Received fragment: " + fragment);
	}
	
	@Override
	public void onError(WebSocket conn, Exception ex) 
	{
		ex.printStackTrace();
		
		// The library may report server-level errors with a null connection; then only the stack
		// trace is printed.
		if(conn != null)
			logger.error("Error occured in websocket server.", ex);
	}

}
