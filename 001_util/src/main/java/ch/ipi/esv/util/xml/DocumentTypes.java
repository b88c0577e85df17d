/*
 * Declares the fixed catalogue of XML document types as shared constants, each built once at class
 * load by passing ten positional arguments to DocumentTypeImpl: name, description, namespace,
 * version, schema scope, root element name, public ID, system ID, schema language and schema file.
 * All entries use private scope, and all but GENERIC and XSLT name a schema file by bare file
 * name. The holder class cannot be instantiated, so callers only read the constants.
 */
package ch.ipi.esv.util.xml;

import ch.ipi.esv.util.global.buildinfo.Version;

import java.io.File;

/**
 * The GENERIC and XSLT entries cast null to Version because DocumentTypeImpl also has a
 * constructor taking the version as a String, and a bare null would make the call ambiguous.
 */
public class DocumentTypes {

  /**
   * A leading-slash path string exposed alongside the types; the schema files below carry no
   * directory of their own.
   */
  public static final String SCHEMA_PATH = "/schema";

  /**
   * Generic XML document type without schema.
   */
  public static final DocumentType GENERIC = new DocumentTypeImpl(
      "generic", "Generic XML document", "",
      (Version) null, SchemaScope.PRIVATE,
      null, null, null,
      null, null);

  /**
   * XSLT document type.
   */
  public static final DocumentType XSLT = new DocumentTypeImpl(
      "xslt", "XSLT document", "http://www.w3.org/1999/XSL/Transform",
      (Version) null, SchemaScope.PRIVATE,
      "stylesheet", null, null,
      SchemaLanguage.XML_SCHEMA, null);

  /**
   * Public and system IDs follow one pattern throughout: the public ID "-//IGE//XSD
   * AUSGANGSSENDUNG 1.0.0//EN" becomes the system ID by turning each "//" into ":" and each space
   * into "+", giving "urn:publicid:-:IGE:XSD+AUSGANGSSENDUNG+1.0.0:EN".
   */
  public static final DocumentType AUSGANGSSENDUNG = new DocumentTypeImpl(
      "ausgangssendung", "Ausgangssendungsdaten für domtrac",
      "urn:ige:schema:xsd:ausgangssendung-1.0.0", new Version("1.0.0"),
      SchemaScope.PRIVATE,
      "ausgangssendung", "-//IGE//XSD AUSGANGSSENDUNG 1.0.0//EN", "urn:publicid:-:IGE:XSD+AUSGANGSSENDUNG+1.0.0:EN",
      SchemaLanguage.XML_SCHEMA, new File("ausgangssendung-1-0-0.xsd"));

  /**
   * BLOB Processing Profile (RELAX NG schema).
   */
  public static final DocumentType BLOBPROCESSOR_PROFILE = new DocumentTypeImpl(
      "blobprocessor-profile", "BLOB Processing Profile",
      "urn:ige:schema:rng:BlobProcessing-1.0.0", new Version("1.0.0"),
      SchemaScope.PRIVATE,
      "profile", "-//IGE//RNG BLOBPROCESSORPROFILE 1.0.0//EN", "urn:publicid:-:IGE:RNG+BLOBPROCESSORPROFILE+1.0.0:EN",
      SchemaLanguage.RELAX_NG, new File("blobprocessor-profile-1-0-0.rnc"));

  /**
   * This type passes an empty namespace yet still has a version, IDs and an XSD file, as do the
   * eTrademark, LETTER and REPORT entries.
   */
  public static final DocumentType DISPOSAL = new DocumentTypeImpl(
      "disposal", "XML representation of disposal act letter",
      "", new Version("1.0.0"),
      SchemaScope.PRIVATE,
      "disposal", "-//IGE//XSD DISPOSAL 1.0.0//EN", "urn:publicid:-:IGE:XSD+DISPOSAL+1.0.0:EN",
      SchemaLanguage.XML_SCHEMA, new File("disposal-1-0-0.xsd"));

  /**
   * eTrademark customer data.
   */
  public static final DocumentType ETRADEMARK_CUSTOMER_DATA = new DocumentTypeImpl(
      "etrademark-customer-data", "eTrademark application data",
      "", new Version("1.0.0"),
      SchemaScope.PRIVATE,
      "TMTRANS", "-//IGE//XSD ETRADEMARKCUSTOMERDATA 1.0.0//EN", "urn:publicid:-:IGE:XSD+ETRADEMARKCUSTOMERDATA+1.0.0:EN",
      SchemaLanguage.XML_SCHEMA, new File("etrademark-customer-data-1-0-0.xsd"));

  /**
   * eTrademark easymipex.
   */
  public static final DocumentType ETRADEMARK_EASYMIPEX = new DocumentTypeImpl(
      "etrademark-easymipex", "eTrademark easymipex data",
      "", new Version("1.0.0"),
      SchemaScope.PRIVATE,
      "TMTRANS", "-//IGE//XSD ETRADEMARKEASYMIPEX 1.0.0//EN", "urn:publicid:-:IGE:XSD+ETRADEMARKEASYMIPEX+1.0.0:EN",
      SchemaLanguage.XML_SCHEMA, new File("etrademark-easymipex-1-0-0.xsd"));

  /**
   * The schema file name encodes the version with hyphens, so version 1.0.0 maps to
   * formularbackenddata-1-0-0.xsd.
   */
  public static final DocumentType FORMULARBACKENDDATA = new DocumentTypeImpl(
      "formularbackenddata", "formular backend data",
      "urn:ige:schema:xsd:formularbackenddata-1.0.0", new Version("1.0.0"),
      SchemaScope.PRIVATE,
      "formData", "-//IGE//XSD FORMULARBACKENDDATA 1.0.0//EN", "urn:publicid:-:IGE:XSD+FORMULARBACKENDDATA+1.0.0:EN",
      SchemaLanguage.XML_SCHEMA, new File("formularbackenddata-1-0-0.xsd"));

  /**
   * The public ID uses the short token HISTEINTRAG rather than the full type name, so IDs cannot
   * be derived from the name field.
   */
  public static final DocumentType HISTORIENEINTRAG = new DocumentTypeImpl(
      "historieneintrag", "Historieneintrag fuers Register",
      "urn:ige:schema:xsd:historieneintrag-1.0.0", new Version("1.0.0"),
      SchemaScope.PRIVATE,
      "historieneintrag", "-//IGE//XSD HISTEINTRAG 1.0.0//EN", "urn:publicid:-:IGE:XSD+HISTEINTRAG+1.0.0:EN",
      SchemaLanguage.XML_SCHEMA, new File("historieneintrag-1-0-0.xsd"));

  /**
   * The description string ends with a trailing space, kept as given.
   */
  public static final DocumentType LETTER = new DocumentTypeImpl(
      "letter", "XML representation of Letter for change ",
      "", new Version("1.0.0"),
      SchemaScope.PRIVATE,
      "letter", "-//IGE//XSD LETTER 1.0.0//EN", "urn:publicid:-:IGE:XSD+LETTER+1.0.0:EN",
      SchemaLanguage.XML_SCHEMA, new File("letter-1-0-0.xsd"));

  /**
   * The root element name here is "messages", which differs from the type name "log-messages".
   */
  public static final DocumentType LOG_MESSAGES = new DocumentTypeImpl(
      "log-messages", "Log messages",
      "urn:ige:schema:xsd:logMessages-1.0.0", new Version("1.0.0"),
      SchemaScope.PRIVATE,
      "messages", "-//IGE//XSD LOGMESSAGES 1.0.0//EN", "urn:publicid:-:IGE:XSD+LOGMESSAGES+1.0.0:EN",
      SchemaLanguage.XML_SCHEMA, new File("log-messages-1-0-0.xsd"));

  /**
   * The public ID token PAYRESP and the namespace suffix PaymentResponse-1.0.0 are independent
   * strings that must be kept in step by hand when the version changes.
   */
  public static final DocumentType PAYMENT_RESPONSE_DATA = new DocumentTypeImpl(
      "payment-response-data", "payment response data",
      "urn:ige:schema:xsd:PaymentResponse-1.0.0", new Version("1.0.0"),
      SchemaScope.PRIVATE,
      "paymentResponse", "-//IGE//XSD PAYRESP 1.0.0//EN", "urn:publicid:-:IGE:XSD+PAYRESP+1.0.0:EN",
      SchemaLanguage.XML_SCHEMA, new File("payment-response-data-1-0-0.xsd"));

  /**
   * Version 1.1.0 appears four times, in the namespace, the Version object, both IDs and the file
   * name phdata-1-1-0.xsd, so a version bump must touch each of them.
   */
  public static final DocumentType PHDATA = new DocumentTypeImpl(
      "phdata", "Data exchange for phtool",
      "urn:ige:schema:xsd:PHData-1.1.0", new Version("1.1.0"),
      SchemaScope.PRIVATE,
      "phdata", "-//IGE//XSD PHDATA 1.1.0//EN", "urn:publicid:-:IGE:XSD+PHDATA+1.1.0:EN",
      SchemaLanguage.XML_SCHEMA, new File("phdata-1-1-0.xsd"));

  /**
   * Unlike the entries above, the IDs end in DE instead of EN, in both the public ID and the
   * system ID.
   */
  public static final DocumentType PROZESSKONFIGURATION = new DocumentTypeImpl(
      "prozesskonfiguration", "Configuration for processes and subprocesses",
      "urn:ige:schema:xsd:prozesskonfiguration-1.1.0", new Version("1.1.0"),
      SchemaScope.PRIVATE,
      "prozesskonfigurationen", "-//IGE//XSD PROZESSKONFIGURATION 1.1.0//DE", "urn:publicid:-:IGE:XSD+PROZESSKONFIGURATION+1.1.0:DE",
      SchemaLanguage.XML_SCHEMA, new File("prozesskonfiguration-1-1-0.xsd"));

  /**
   * Type name, root element and namespace differ in number: "publikationstext" versus root
   * "publikationstexte".
   */
  public static final DocumentType PUBLIKATIONSTEXT = new DocumentTypeImpl(
      "publikationstext", "Publikationstexte",
      "urn:ige:schema:xsd:publikationstext-1.0.0", new Version("1.0.0"),
      SchemaScope.PRIVATE,
      "publikationstexte", "-//IGE//XSD PUBLTEXT 1.0.0//EN", "urn:publicid:-:IGE:XSD+PUBLTEXT+1.0.0:EN",
      SchemaLanguage.XML_SCHEMA,
      new File("publikationstext-1-0-0.xsd") );

  /**
   * Root element name, type name and file prefix are all "refdata".
   */
  public static final DocumentType REFDATA = new DocumentTypeImpl(
      "refdata", "Data exchange for reference data",
      "urn:ige:schema:xsd:refdata-1.0.0", new Version("1.0.0"),
      SchemaScope.PRIVATE,
      "refdata", "-//IGE//XSD REFDATA 1.0.0//EN", "urn:publicid:-:IGE:XSD+REFDATA+1.0.0:EN",
      SchemaLanguage.XML_SCHEMA, new File("refdata-1-0-0.xsd") );

  /**
   * Report.
   */
  public static final DocumentType REPORT = new DocumentTypeImpl(
      "report", "XML representation of an report",
      "", new Version("1.0.0"),
      SchemaScope.PRIVATE,
      "report", "-//IGE//XSD REPORT 1.0.0//EN", "urn:publicid:-:IGE:XSD+REPORT+1.0.0:EN",
      SchemaLanguage.XML_SCHEMA, new File("report-1-0-0.xsd"));

  /**
   * This type gives the same root element name, "prozesskonfigurationen", as PROZESSKONFIGURATION,
   * so the root element alone does not tell these two apart.
   */
  public static final DocumentType SCHLUESSELTYPEN = new DocumentTypeImpl(
      "schluesseltypen", "Key types for process configuration",
      "urn:ige:schema:xsd:schluesseltypen-1.1.0", new Version("1.1.0"),
      SchemaScope.PRIVATE,
      "prozesskonfigurationen", "-//IGE//XSD SCHLUESSELTYPEN 1.1.0//DE", "urn:publicid:-:IGE:XSD+SCHLUESSELTYPEN+1.1.0:DE",
      SchemaLanguage.XML_SCHEMA, new File("schluesseltypen-1-1-0.xsd") );


  /**
   * Private so the class serves only as a holder for the constants.
   */
  private DocumentTypes() {
  }

}
