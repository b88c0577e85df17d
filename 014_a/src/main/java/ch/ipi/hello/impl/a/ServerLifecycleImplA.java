/*
 * Eagerly started singleton bean that, once injected, deletes all FormData rows, inserts two test
 * forms and logs what was stored. It then triggers an asynchronous follow-up through the
 * container. Lifecycle callbacks log the instance's identity hash so startup and shutdown lines
 * can be matched.
 */
package ch.ipi.hello.impl.a;

import ch.ipi.hello.impl.a.bo.FormData;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.Asynchronous;
import javax.ejb.SessionContext;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Class to be notified when the server starts or shuts down. */
@Startup  // start eagerly
@Singleton(name = ServerLifecycleImplA.BEAN_NAME)
public class ServerLifecycleImplA {
  public static final String BEAN_NAME = "ServerLifecycleImplA";
  /**
   * Portable JNDI name of this bean within the application, built from the module name and
   * BEAN_NAME.
   */
  public static final String APP_NAME = "java:app/hello-impl-a/" + BEAN_NAME;

  private static final Logger LOG = LoggerFactory.getLogger(ServerLifecycleImplA.class);

  @Resource private SessionContext sc;
  @Inject private FormDAO dao;

  @PostConstruct public void onStartup() {
    LOG.info("startup {}", getInstanceId());
    // Runs synchronously within startup, before the asynchronous call is dispatched.
    prepareDatabase();
    // use the session context to get a business reference for the EJB instance, so that the
    // container handles the @Asynchronous call
    sc.getBusinessObject(ServerLifecycleImplA.class).asyncAfterStartup();
  }

  @Asynchronous public void asyncAfterStartup() {
    LOG.info("async after startup");
  }

  @PreDestroy public void onShutdown() {
    LOG.info("shutdown {}", getInstanceId());
  }

  @Nonnull protected String getInstanceId() {
    // Hex identity hash, used only to tell instances apart in logs; it is not guaranteed unique.
    return Integer.toHexString(System.identityHashCode(this));
  }

  private void prepareDatabase() {
    // delete all existing entities
    for (FormData formData : this.dao.readAll()) {
      this.dao.delete(formData);
    }
    // Flushing after the deletes sends them to the database before the new rows are created.
    this.dao.flush();

    // create test data
    for (FormData formData : getTestData()) {
      this.dao.create(formData);
    }
    this.dao.flush();
    // Read back after the second flush so the log shows what the persistence layer now holds.
    for (FormData formData : this.dao.readAll()) {
      LOG.debug("data: {}", formData);
    }
  }

  private List<FormData> getTestData() {
    FormData f1 = new FormData();
    f1.setType("TEST_TEST");
    f1.setState("BEREIT");
    f1.setValues(ImmutableMap.of("k1", "v1", "k2", "v2", "kontakt_email", "a@b.de"));

    FormData f2 = new FormData();
    f2.setType("TEST_TEST");
    f2.setState("BEREIT");
    // The email value has trailing spaces, which exercises the trimming in the map-value
    // restriction.
    f2.setValues(ImmutableMap.of("kontakt_email", "x@y.li  ", "k3", "v3", "k2", "v2"));

    return Lists.newArrayList(f1, f2);
  }
}
