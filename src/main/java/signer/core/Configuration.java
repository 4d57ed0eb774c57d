/*
 * Static settings read at runtime: listening port, reported version and publisher, and web-sign
 * endpoint.
 */
package signer.core;

public class Configuration
{
	public static String version = "1.0";
	
	public static int port = 8181;
		
	public static String publisher = "Sample Publisher";
	
	public static String webSignURL = "https://websign.example/signer-forwarder";
}
