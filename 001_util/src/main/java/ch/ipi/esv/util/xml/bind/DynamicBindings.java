/*
 * Builds BindingType instances step by step: the builder gathers a document type (defaulting to
 * DocumentTypes.GENERIC), a package name, a root element class name and an optional context
 * supplier, and build() wraps them in an AbstractBinding. The static factories generated and
 * annotated each return a builder already preset with either a package name or a supplier made by
 * JAXBContexts.annotated.
 */
package ch.ipi.esv.util.xml.bind;

import ch.ipi.esv.util.type.builder.Builder;
import ch.ipi.esv.util.xml.DocumentType;
import ch.ipi.esv.util.xml.DocumentTypes;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DynamicBindings {

  private DynamicBindings() {
    // EMPTY
  }

  public static class BindingTypeBuilder implements Builder<BindingType> {

    @Nonnull
    private DocumentType type = DocumentTypes.GENERIC;

    @Nullable
    private String packageName;

    @Nullable
    private String rootElementClassName;

    @Nullable
    private JAXBContexts.JAXBContextSupplier contextSupplier;

    public BindingTypeBuilder documentType(DocumentType type) {
      this.type = type;
      return this;
    }

    public BindingTypeBuilder packageName(String packageName) {
      this.packageName = packageName;
      return this;
    }

    public BindingTypeBuilder rootElementClassName(String rootElementClassName) {
      this.rootElementClassName = rootElementClassName;
      return this;
    }

    public BindingTypeBuilder context(JAXBContexts.JAXBContextSupplier contextSupplier) {
      this.contextSupplier = contextSupplier;
      return this;
    }

    @Override
    public BindingType build() {
      // Without a supplier, the package name and root element class name go to
      // JAXBContexts.generated as they stand. With one, those two fields are ignored.
      if (contextSupplier == null) {
        return new AbstractBinding(type,
            JAXBContexts.generated(packageName, rootElementClassName));
      } else {
        return new AbstractBinding(type, contextSupplier);
      }
    }
  }

  @Nonnull
  public static BindingTypeBuilder builder() {
    return new BindingTypeBuilder();
  }

  /**
   * @see JAXBContexts#generated
   */
  @Nonnull
  public static BindingTypeBuilder generated(String packageName) {
    // No context is set here, so build takes the generated branch unless context is called later.
    return builder().packageName(packageName);
  }

  /**
   * @see JAXBContexts#annotated
   */
  @Nonnull
  public static BindingTypeBuilder annotated(Class<?>... classes) {
    return builder().context(JAXBContexts.annotated(classes));
  }

}
