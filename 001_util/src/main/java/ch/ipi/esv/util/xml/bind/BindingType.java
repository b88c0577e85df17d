/*
 * Extends a document type with its JAXB binding: the context, plus a package and root element
 * class name that may be null.
 */
package ch.ipi.esv.util.xml.bind;

import ch.ipi.esv.util.xml.DocumentType;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Repräsentiert eine JAXB-Binding
 */
public interface BindingType extends DocumentType {
  @CheckForNull
  public String getPackage();

  @CheckForNull
  public String getRootElementClassName();

  @Nonnull
  public JAXBContext getJAXBContext() throws JAXBException;
}
