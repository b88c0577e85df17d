/*
 * Holds the fixed JAXB bindings this module uses as constants, each built when the class is first
 * initialized. Every constant pairs a DocumentTypes entry with the package of its generated
 * classes and the fully qualified class of its root element, which lies inside that package. The
 * private constructor keeps the class from being instantiated.
 */
package ch.ipi.esv.util.xml.bind;

import ch.ipi.esv.util.xml.DocumentTypes;

/**
 * Konstanten für die von diesem Module verwendeten JAXB-Bindings.
 */
public class BindingTypes {
  /**
   * The names are passed only as strings, so a renamed generated package or root class is not
   * caught at compile time here.
   */
  public static final BindingType AUSGANGSSENDUNG = new AbstractBinding(DocumentTypes.AUSGANGSSENDUNG,
      "ch.ipi.esv.dds.domtrac.xml.generated", "ch.ipi.esv.dds.domtrac.xml.generated.Ausgangssendung");
  public static final BindingType DISPOSAL = new AbstractBinding(DocumentTypes.DISPOSAL,
      "ch.ipi.esv.doccreation.api.xml.disposal", "ch.ipi.esv.doccreation.api.xml.disposal.Disposal");
  /**
   * This binding and ETRADEMARK_EASYMIPEX share the root class simple name TMTRANS but are kept
   * apart by their different packages and document types.
   */
  public static final BindingType ETRADEMARK_CUSTOMER_DATA = new AbstractBinding(DocumentTypes.ETRADEMARK_CUSTOMER_DATA,
      "ch.ipi.etm.core.xml", "ch.ipi.etm.core.xml.TMTRANS");
  public static final BindingType ETRADEMARK_EASYMIPEX = new AbstractBinding(DocumentTypes.ETRADEMARK_EASYMIPEX,
      "ch.ipi.etm.connector.ipmanagement.xml", "ch.ipi.etm.connector.ipmanagement.xml.TMTRANS");
  public static final BindingType FORMULARBACKENDDATA = new AbstractBinding(DocumentTypes.FORMULARBACKENDDATA,
      "ch.ipi.fbe.xml", "ch.ipi.fbe.xml.FormDataXML");
  public static final BindingType LETTER = new AbstractBinding(DocumentTypes.LETTER,
      "ch.ipi.esv.doccreation.api.xml.letter", "ch.ipi.esv.doccreation.api.xml.letter.Letter");
  public static final BindingType PAYMENT_RESPONSE_DATA = new AbstractBinding(DocumentTypes.PAYMENT_RESPONSE_DATA,
      "ch.ipi.pp.xml.bo.jaxb", "ch.ipi.pp.xml.bo.jaxb.PaymentResponse");
  public static final BindingType PHDATA = new AbstractBinding(DocumentTypes.PHDATA, "ch.ipi.phtool.xml.jaxb",
      "ch.ipi.phtool.xml.jaxb.PHData");
  public static final BindingType PROZESSKONFIGURATION = new AbstractBinding(DocumentTypes.PROZESSKONFIGURATION,
      "ch.ipi.esv.base.xml.jaxb.prozesskonfiguration",
      "ch.ipi.esv.base.xml.jaxb.prozesskonfiguration.Prozesskonfigurationen");
  public static final BindingType REFDATA = new AbstractBinding(DocumentTypes.REFDATA, "ch.ipi.esv.base.xml.jaxb",
      "ch.ipi.esv.base.xml.jaxb.RefData");
  public static final BindingType REPORT = new AbstractBinding(DocumentTypes.REPORT,
      "ch.ipi.esv.doccreation.api.xml.report", "ch.ipi.esv.doccreation.api.xml.report.Report");
  public static final BindingType SCHLUESSELTYPEN = new AbstractBinding(DocumentTypes.SCHLUESSELTYPEN,
      "ch.ipi.esv.base.xml.jaxb.prozesskonfiguration.schluesseltypen",
      "ch.ipi.esv.base.xml.jaxb.prozesskonfiguration.schluesseltypen.Schluesseltypen");

  private BindingTypes() {
  }
}
