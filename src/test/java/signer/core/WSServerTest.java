/*
 * Integration tests for the WebSocket server that an AdminPanel starts. One static client on
 * localhost port 8181 queues every reply, and ask sends a request and takes the next reply, so
 * requests and replies pair up in order. When a PIN is needed, ask fills in and confirms the modal
 * PIN dialog itself. Signatures are verified against the certificate the server returns.
 */
package signer.core;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.security.Signature;
import java.security.cert.*;
import java.util.Base64;
import java.util.concurrent.*;

import javax.swing.*;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.*;

public class WSServerTest
{
	static LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();
	
	static WebSocketClient client = null;
	
	static String greeting = null;
	
	@BeforeClass
	public static void start() throws Exception
	{
		new AdminPanel();
		
		// A new client is built on each attempt, and the loop has no limit: it repeats until
		// connectBlocking reports an open connection.
		do
		{
			client = new WebSocketClient(new URI("ws://localhost:8181"))
			{
				public void onOpen(ServerHandshake handshake) {}
				public void onMessage(String message) { replies.add(message); }
				public void onClose(int code, String reason, boolean remote) {}
				public void onError(Exception ex) {}
			};
		}
		while(!client.connectBlocking());
		
		greeting = replies.poll(10, TimeUnit.SECONDS);
	}
	
	static String ask(String request, String pin, String key) throws Exception
	{
		client.send(request);
		
		// Runs only while a PIN is still pending and checks the windows every 100 ms; assertTrue
		// fails the test after about 100 checks, roughly ten seconds.
		for(int i = 0; pin != null; assertTrue(i++ < 100), Thread.sleep(100))
			for(Window window : Window.getWindows())
				if(window instanceof JDialog && window.isShowing())
				{
					Thread.sleep(500); // JOptionPane resets its value once shown
					// Index 1 of the message is the password field, because askPIN passes
					// {message, field}.
					JOptionPane pane = (JOptionPane)((JDialog)window).getContentPane().getComponent(0);
					((JPasswordField)((Object[])pane.getMessage())[1]).setText(pin);
					pane.setValue(JOptionPane.OK_OPTION);
					// Clearing pin ends the loop after one dialog has been answered.
					pin = null;
				}
		
		return new JSONObject(replies.poll(10, TimeUnit.SECONDS)).getJSONArray(key).getString(0);
	}
	
	static X509Certificate certificate() throws Exception
	{
		byte[] encoded = Base64.getDecoder().decode(ask("{\"action\":\"getcertificate\"}", null, "certificate"));
		
		return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
	}
	
	static boolean verifies(String algorithm, String signature) throws Exception
	{
		Signature verifier = Signature.getInstance(algorithm);
		verifier.initVerify(certificate());
		// The signature must cover exactly the bytes of "item".
		verifier.update("item".getBytes());
		
		return verifier.verify(Base64.getDecoder().decode(signature));
	}
	
	@Test
	public void greetsAndRefusesUnknownRequests() throws Exception
	{
		// The greeting is plain "key : value" lines, not JSON.
		assertEquals("status : success\nport : 8181\nversion : 1.0\npublisher : Sample Publisher", greeting);
		assertEquals("failure", ask("{\"action\":\"erase\"}", null, "status"));
	}
	
	@Test
	public void getuid() throws Exception
	{
		String uid = ask("{\"action\":\"getuid\"}", null, "value");
		
		assertFalse(uid.isEmpty());
		assertEquals(uid, ask("{\"action\":\"getuid\"}", null, "value"));
	}
	
	@Test
	public void getcertificate() throws Exception
	{
		assertEquals(certificate().getSubjectDN().toString(), ask("{\"action\":\"getcertificate\"}", null, "subject"));
	}
	
	@Test
	public void sign() throws Exception
	{
		String request = "{\"action\":\"sign\",\"hashmode\":\"false\",\"data\":\"aXRlbQ==\"}";
		
		assertTrue(verifies("SHA256withRSA", ask(request, "123456", "signature")));
		// A wrong PIN must give status failure rather than a signature.
		assertEquals("failure", ask(request, "654321", "status"));
	}
	
	@Test
	public void websign() throws Exception
	{
		assertTrue(verifies("SHA256withRSA", ask("{\"action\":\"websign\",\"data\":\"aXRlbQ==\"}", "123456", "signature")));
	}
}
