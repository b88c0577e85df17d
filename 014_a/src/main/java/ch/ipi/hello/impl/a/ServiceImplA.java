/*
 * Stateless bean, injectable under the name A, whose hello method runs the criteria-based form
 * search with no state filter and email "foo" and returns the result list as a string.
 */
package ch.ipi.hello.impl.a;

import ch.ipi.hello.Service;
import ch.ipi.hello.impl.a.bo.FormData;

import com.google.common.collect.Lists;

import java.util.List;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.inject.Named;

/** Stateless DB test */
@Named("A")
@Stateless(name = ServiceImplA.BEAN_NAME)
public class ServiceImplA implements Service {
  public static final String BEAN_NAME = "ServiceImplA";
  public static final String APP_NAME = "java:app/hello-impl-a/" + BEAN_NAME;
  @Inject private FormDAO dao;

  public Object hello() {
    List<String> filters = Lists.newArrayList(//
            "(eq (trim (upper k1)) 'V1')", //
            "(eq (trim (upper k2)) 'V2')");
    // "foo" is compared as "FOO" against trimmed, upper-cased kontakt_email values.
    List<FormData> result = this.dao.find(null, "foo");
    return result.toString();
  }
}
