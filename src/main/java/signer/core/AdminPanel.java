/*
 * Swing window that shows the listening port, starts a WSServer given itself, and asks for PINs in
 * modal password dialogs. openIDClient keeps the entered PIN, and openWebClient keeps the
 * signature that IDClient returns. Each getter gives the latest stored value, or null before the
 * first call.
 */
package signer.core;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.apache.log4j.BasicConfigurator;

import qatarid.jio.webcomponents.IDClient;

public class AdminPanel extends JFrame
{
	String sandboxPIN = null;
	
	String webSignature = null;
	
	public AdminPanel() throws Exception
	{
		super(Configuration.publisher + " Signer " + Configuration.version);
		add(new JLabel("Listening on port " + Configuration.port));
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		pack();
		new WSServer(this).start();
	}
	
	public void openIDClient(String reader, String name)
	{
		sandboxPIN = askPIN("PIN of " + name + " for the card in " + reader);
	}
	
	public String getSandboxPIN()
	{
		return sandboxPIN;
	}
	
	public void openWebClient(String data, IDClient client) throws Exception
	{
		webSignature = client.signData(askPIN("PIN for web signing"), data);
	}
	
	public String getWebSignature()
	{
		return webSignature;
	}
	
	String askPIN(String message)
	{
		JPasswordField field = new JPasswordField(10);
		int option = JOptionPane.showConfirmDialog(this, new Object[] { message, field }, getTitle(), JOptionPane.OK_CANCEL_OPTION);
		
		// Cancelling or closing the dialog gives null, which openIDClient stores as the PIN and
		// openWebClient passes on to signData.
		return option == JOptionPane.OK_OPTION ? new String(field.getPassword()) : null;
	}
	
	public static void main(String[] args) throws Exception
	{
		BasicConfigurator.configure();
		new AdminPanel().setVisible(true);
	}
}
