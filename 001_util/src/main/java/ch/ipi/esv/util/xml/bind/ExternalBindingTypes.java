/*
 * Holds three fixed BindingType constants. Each pairs an external document type with the package
 * holding its JAXB classes and the full name of its root element class. The private constructor
 * prevents instances.
 */
package ch.ipi.esv.util.xml.bind;

import ch.ipi.esv.util.xml.ExternalDocumentTypes;

public class ExternalBindingTypes {

  /**
   * Each constant is created once, when the class is initialized, and is shared by every caller.
   */
  public static final BindingType EP_BULLETIN_CONVERTED_1_5 = new AbstractBinding(
      ExternalDocumentTypes.EP_BULLETIN_CONVERTED_1_5, //
      "ch.ipi.esv.ep.bulletin.bulletinimport.xml", //
      "ch.ipi.esv.ep.bulletin.bulletinimport.xml.EpBulletin");

  public static final BindingType EPO_REGISTER_SUMMARY_0_9 = new AbstractBinding( //
      ExternalDocumentTypes.EPO_REGISTER_SUMMARY_0_9, //
      "ch.ipi.patinfo.feprs.xml.jaxb", //
      "ch.ipi.patinfo.feprs.xml.jaxb.RegisterSummary");

  public static final BindingType MAVEN_POM_4_0_0 = new AbstractBinding( //
      ExternalDocumentTypes.MAVEN_POM_4_0_0, //
      "ch.ipi.esv.build.maven.xml", //
      "ch.ipi.esv.build.maven.xml.Project");

  private ExternalBindingTypes() {
    // EMPTY
  }

}
