/*
 * Describes one step applied to a builder that returns the builder to continue with.
 */
package ch.ipi.esv.util.type.builder;

import javax.annotation.Nonnull;

public interface BuilderDriver<B extends Builder<?>> {

  /**
   * Builders.drive throws if this returns a different builder; Builders.driveChain passes the
   * returned one on.
   */
  @Nonnull
  B driveBuilder(B builder);

}
