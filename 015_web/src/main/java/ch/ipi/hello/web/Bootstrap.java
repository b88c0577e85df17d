/*
 * Activates JAX-RS at the root path, leaving resource discovery to the container.
 */
package ch.ipi.hello.web;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@ApplicationPath("/")
public class Bootstrap extends Application {
}
