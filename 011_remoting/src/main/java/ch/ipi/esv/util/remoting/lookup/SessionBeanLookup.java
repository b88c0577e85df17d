package ch.ipi.esv.util.remoting.lookup;

import javax.annotation.Nullable;

/**
 *  Lookup of stateless and stateful session beans by their business interface
 */
public interface SessionBeanLookup {
  <S> S stateless(final Class<S> businessInterface, @Nullable final String appName, final String moduleName, final String beanName);

  <S> S stateless(final Class<S> businessInterface);

  <S> S stateful(final Class<S> businessInterface, @Nullable final String appName, final String moduleName,
      final String beanName);

  <S> S stateful(final Class<S> businessInterface);
}
