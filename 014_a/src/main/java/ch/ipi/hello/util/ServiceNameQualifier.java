package ch.ipi.hello.util;

import javax.annotation.Nonnull;
import javax.enterprise.inject.literal.NamedLiteral;
import javax.inject.Named;

/** Creates the qualifier that selects a service bean by its {@link Named} name. */
public final class ServiceNameQualifier {
  private ServiceNameQualifier() {
  }

  @Nonnull public static Named create(String name) {
    // The literal can be passed to a CDI select call to pick the bean with this name.
    return NamedLiteral.of(name);
  }
}
