/*
 * Serves plain-text GET requests: a single path segment selects an injected Service by upper-cased
 * name and returns its greeting, while /test returns the DAO's match for state and email.
 */
package ch.ipi.hello.web;

import ch.ipi.hello.Service;
import ch.ipi.hello.impl.a.FormDAO;
import ch.ipi.hello.util.ServiceNameQualifier;

import java.util.Locale;

import javax.enterprise.inject.Instance;
import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("/")
public class Root {

	@Inject private Instance<Service> svcs;

	@Inject private FormDAO dao;

	private Service selectService(String name) {
		// Locale.ENGLISH makes upper-casing independent of the server locale, so "hello" becomes
		// "HELLO".
		var qualifier = ServiceNameQualifier.create(name.toUpperCase(Locale.ENGLISH));
		return svcs.select(qualifier).get();
	}

	@GET @Path("{svc}") @Produces(MediaType.TEXT_PLAIN)
	public Object hello(@PathParam("svc") String name) {
		return selectService(name).hello();
	}
	
	/**
	 * JAX-RS ranks the literal "test" above the {svc} template, so /test never reaches the service
	 * lookup.
	 */
	@GET @Path("test") @Produces(MediaType.TEXT_PLAIN)
	public Object hello(@QueryParam("state") String state, @QueryParam("email") String email) {
		return dao.find(state,email).toString();
	}

	
}
