/*
 * Gets the common name from an X.500 principal by parsing its string name as an LDAP name, or
 * returns null when it has no CN.
 */
package signer.core;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

public class X500Parser
{
	X500Principal principal = null;
	
	public X500Parser(X500Principal principal)
	{
		this.principal = principal;
	}
	
	public String getCN() throws Exception
	{
		// getRdns lists the RDNs right to left, so when there are two CNs the rightmost one in the
		// name is returned.
		for(Rdn rdn : new LdapName(principal.getName()).getRdns())
		{
			if(rdn.getType().equalsIgnoreCase("CN"))
				return rdn.getValue().toString();
		}
		
		return null;
	}
}
