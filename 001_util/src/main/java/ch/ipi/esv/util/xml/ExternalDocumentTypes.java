/*
 * Declares a fixed catalog of third-party XML document types as public static final DocumentType
 * constants, each built once as a DocumentTypeImpl when the class is initialized. Every entry
 * passes ten positional arguments in the same order: an identifier string, a description, a
 * namespace string, a version, SchemaScope.PRIVATE, an element name, a formal public identifier or
 * empty string, a URL or URN naming the schema, the schema language, and a relative File for a
 * bundled schema copy. Relative File paths are resolved against the process working directory when
 * they are used.
 */
package ch.ipi.esv.util.xml;

import java.io.File;

/**
 * Declaration of all external {@link DocumentType}s.
 */
@SuppressWarnings("PMD.ArrayIsStoredDirectly")
public class ExternalDocumentTypes {

	/**
	 * Private and empty, so no instance can be created; the class only exposes its static
	 * constants.
	 */
	private ExternalDocumentTypes() {
	}

	/**
	 * Namespaced XML Schema entry: the namespace string is set and the public identifier argument
	 * is empty, as in most XML Schema entries here; the bundled file keeps the remote xsd's name.
	 */
	public static final DocumentType ARQUILLIAN_1_0 = new DocumentTypeImpl(
			"arquillian", "Arquillian configuration 1.0", "http://jboss.org/schema/arquillian",
			"1.0", SchemaScope.PRIVATE, "arquillian", "",
			"http://jboss.org/schema/arquillian/arquillian_1_0.xsd", SchemaLanguage.XML_SCHEMA,
			new File("external/jboss/arquillian/arquillian_1_0.xsd"));

	/**
	 * The bundled copy sits under external/jee, the same directory as the two persistence schemas
	 * further down.
	 */
	public static final DocumentType BEANS_1_0 = new DocumentTypeImpl(
			"beans", "CDI beans 1.0", "http://java.sun.com/xml/ns/javaee", "1.0",
			SchemaScope.PRIVATE, "beans", "",
			"http://java.sun.com/xml/ns/javaee/beans_1_0.xsd", SchemaLanguage.XML_SCHEMA,
			new File("external/jee/beans_1_0.xsd"));

	/**
	 * DTD entries have no namespace, so the third argument is empty; the "-//...//EN" formal
	 * public identifier plus the .dtd URL identify the document instead.
	 */
	public static final DocumentType CHECKSTYLE_CONFIGURATION_1_2 = new DocumentTypeImpl(
			"checkstyle-configuration", "Configuration of Checkstyle checks", "", "1.2",
			SchemaScope.PRIVATE, "module", "-//Puppy Crawl//DTD Check Configuration 1.2//EN",
			"http://www.puppycrawl.com/dtds/configuration_1_2.dtd", SchemaLanguage.DTD,
			new File("external/checkstyle/configuration_1_2.dtd"));

	/**
	 * Follows the same DTD pattern as the configuration entry above, with element name
	 * suppressions and its own public identifier and version.
	 */
	public static final DocumentType CHECKSTYLE_SUPPRESSIONS_1_1 = new DocumentTypeImpl(
			"checkstyle-suppressions", "Configuration of Checkstyle suppression rules", "",
			"1.1", SchemaScope.PRIVATE, "suppressions",
			"-//Puppy Crawl//DTD Suppressions 1.1//EN",
			"http://www.puppycrawl.com/dtds/suppressions_1_1.dtd", SchemaLanguage.DTD, new File(
					"external/checkstyle/suppressions_1_1.dtd"));

	/**
	 * First of two entries sharing the identifier string ep-bulletin and the same element name;
	 * they differ only in version, public identifier, URL and local file, so code choosing between
	 * them must look past the first argument.
	 */
	public static final DocumentType EP_BULLETIN_1_4 = new DocumentTypeImpl(
			"ep-bulletin", "The EP Bulletin and EBD files", "", "1.4", SchemaScope.PRIVATE,
			"ep-bulletin", "-//EPO//EP PATENT BULLETIN 1.4//EN",
			"http://docs.epoline.org/ebd/doc/ep-bulletin-v1-4.dtd", SchemaLanguage.DTD, new File(
					"external/epo/ep-bulletin-v1-4.dtd"));

	/**
	 * The 1.5 counterpart of the entry above, with the same identifier string and description.
	 */
	public static final DocumentType EP_BULLETIN_1_5 = new DocumentTypeImpl(
			"ep-bulletin", "The EP Bulletin and EBD files", "", "1.5", SchemaScope.PRIVATE,
			"ep-bulletin", "-//EPO//EP PATENT BULLETIN 1.5//EN",
			"http://docs.epoline.org/ebd/doc/ep-bulletin-v1-5.dtd", SchemaLanguage.DTD, new File(
					"external/epo/ep-bulletin-v1-5.dtd"));

	/**
	 * Reuses the 1.5 DTD public identifier although its language is XML_SCHEMA, and takes its own
	 * identifier string ending in -converted; the namespace stays empty.
	 */
	public static final DocumentType EP_BULLETIN_CONVERTED_1_5 = new DocumentTypeImpl(
			"ep-bulletin-converted", "The EP Bulletin and EBD files, converted to XML schema", "",
			"1.5", SchemaScope.PRIVATE, "ep-bulletin", "-//EPO//EP PATENT BULLETIN 1.5//EN",
			"http://docs.epoline.org/ebd/doc/ep-bulletin-v1-5-converted.xsd",
			SchemaLanguage.XML_SCHEMA, new File("external/epo/ep-bulletin-v1-5-converted.xsd"));

	/**
	 * DTD entry whose identifier string and element name are both ep-patent-document.
	 */
	public static final DocumentType EP_PATENT_DOCUMENT_1_4 = new DocumentTypeImpl(
			"ep-patent-document", "The EP patents", "", "1.4", SchemaScope.PRIVATE,
			"ep-patent-document", "-//EPO//EP PATENT DOCUMENT 1.4//EN",
			"http://docs.epoline.org/ebd/doc/ep-patent-document-v1-4.dtd", SchemaLanguage.DTD,
			new File("external/epo/ep-patent-document-v1-4.dtd"));

	/**
	 * The schema location here is a urn:publicid URN, not a URL, and this XML Schema entry also
	 * carries a public identifier string.
	 */
	public static final DocumentType EPO_REGISTER_SUMMARY_0_9 = new DocumentTypeImpl(
			"epo-register-summary",
			"EPO Register Summary for Federated European Patent Register Service (FEPRS)", "",
			"0.9", SchemaScope.PRIVATE, "register-summary",
			"-//EPO//XSD REGISTER SUMMARY 0.9//EN",
			"urn:publicid:-:EPO:XSD+REGISTER+SUMMARY+0.9:EN", SchemaLanguage.XML_SCHEMA, new File(
					"external/epo/register-summary-0.9.xsd"));

	/**
	 * The namespace and the schema location are the same URN string, and the public identifier is
	 * empty.
	 */
	public static final DocumentType FABASOFT_CONTENT_CONTENT_1_0 = new DocumentTypeImpl(
			"fabasoft-content-content", "Content for Fabasoft documents",
			"urn:schemas.fabasoft.com:ContentObject", "1.0", SchemaScope.PRIVATE, "ContentObject",
			"", "urn:schemas.fabasoft.com:ContentObject", SchemaLanguage.XML_SCHEMA, new File(
					"external/fabasoft/XMLSchemaContentContent.xsd"));

	/**
	 * Shares the element name Dossier with the search entry below; only the namespace URN,
	 * location and file tell the two apart.
	 */
	public static final DocumentType FABASOFT_DOSSIER_METADATA_1_0 = new DocumentTypeImpl(
			"fabasoft-dossier-metadata", "Fabasoft dossier metadata",
			"urn:schemas.fabasoft.com:Dossier", "1.0", SchemaScope.PRIVATE, "Dossier", "",
			"urn:schemas.fabasoft.com:Dossier", SchemaLanguage.XML_SCHEMA, new File(
					"external/fabasoft/XMLSchemaDossierMetadata.xsd"));

	/**
	 * Same element name as the metadata entry above, but a different namespace URN, description
	 * and file.
	 */
	public static final DocumentType FABASOFT_DOSSIER_SEARCH_1_0 = new DocumentTypeImpl(
			"fabasoft-dossier-search", "Fabasoft Dossier search",
			"urn:schemas.fabasoft.com:DossierSearch", "1.0", SchemaScope.PRIVATE, "Dossier", "",
			"urn:schemas.fabasoft.com:DossierSearch", SchemaLanguage.XML_SCHEMA, new File(
					"external/fabasoft/XMLSchemaDossierSearch.xsd"));

	/**
	 * Pairs with the search entry below: both use the element name GovDocument and differ in
	 * namespace URN, description and file.
	 */
	public static final DocumentType FABASOFT_GOV_DOCUMENT_METADATA_1_0 = new DocumentTypeImpl(
			"fabasoft-gov-document-metadata", "Fabasoft eGov documents metadata",
			"urn:schemas.fabasoft.com:GovDocumentMetadata", "1.0", SchemaScope.PRIVATE,
			"GovDocument", "", "urn:schemas.fabasoft.com:GovDocumentMetadata",
			SchemaLanguage.XML_SCHEMA, new File("external/fabasoft/XMLSchemaGovDocumentMetadata.xsd"));

	/**
	 * Search counterpart of the metadata entry above, sharing its element name and version.
	 */
	public static final DocumentType FABASOFT_GOV_DOCUMENT_SEARCH_1_0 = new DocumentTypeImpl(
			"fabasoft-gov-document-search", "Fabasoft eGov documents search",
			"urn:schemas.fabasoft.com:GovDocumentSearch", "1.0", SchemaScope.PRIVATE,
			"GovDocument", "", "urn:schemas.fabasoft.com:GovDocumentSearch",
			SchemaLanguage.XML_SCHEMA, new File("external/fabasoft/XMLSchemaGovDocumentSearch.xsd"));

	/**
	 * The same schema is listed twice: this DTD and the XML Schema entry below share version 1.01
	 * and element name ipcr-validity-list, but use different identifier strings, languages and
	 * subdirectories (dtd vs xsd).
	 */
	public static final DocumentType IPC_VALIDITY_DTD_1_01 = new DocumentTypeImpl(
			"ipc-validity-dtd", "International Patent Classification Validity (DTD)", "", "1.01",
			SchemaScope.PRIVATE, "ipcr-validity-list", "",
			"ftp://ftp.wipo.int/pub/itos4ipc/ITSupport_and_download_area/Documentation/ipcr_validity_1-01.dtd",
			SchemaLanguage.DTD, new File("external/wipo/ipc/dtd/ipcr_validity_1-01.dtd"));

	/**
	 * An XML Schema entry with neither a namespace nor a public identifier; the ftp URL ends in
	 * .xsd, matching the local file name.
	 */
	public static final DocumentType IPC_VALIDITY_XSD_1_01 = new DocumentTypeImpl(
			"ipc-validity-xsd",
			"International Patent Classification Validity (XML Schema)",
			"",
			"1.01",
			SchemaScope.PRIVATE,
			"ipcr-validity-list",
			"",
			"ftp://ftp.wipo.int/pub/itos4ipc/ITSupport_and_download_area/Documentation/ipcr_validity_1-01.xsd",
			SchemaLanguage.XML_SCHEMA, new File("external/wipo/ipc/xsd/ipcr_validity_1-01.xsd"));

	/**
	 * DTD without a public identifier string, so only the .dtd URL and the bundled file identify
	 * it.
	 */
	public static final DocumentType JAVA_PROPERTIES_1_0 = new DocumentTypeImpl(
			"java-properties", "Java properties as XML", "", "1.0", SchemaScope.PRIVATE,
			"properties", "", "http://java.sun.com/dtd/properties.dtd", SchemaLanguage.DTD,
			new File("external/java/properties_1_0.dtd"));

	/**
	 * Shares its identifier string, namespace and element name with the 2.0 entry; only version,
	 * description, location and file differ, so both versions map to one namespace.
	 */
	public static final DocumentType JPA_PERSISTENCE_1_0 = new DocumentTypeImpl(
			"jpa-persistence", "Java Persistence API configuration 1.0",
			"http://java.sun.com/xml/ns/persistence", "1.0", SchemaScope.PRIVATE, "persistence",
			"", "http://java.sun.com/xml/ns/persistence/persistence_1_0.xsd",
			SchemaLanguage.XML_SCHEMA, new File("external/jee/persistence_1_0.xsd"));

	/**
	 * The 2.0 counterpart of the entry above.
	 */
	public static final DocumentType JPA_PERSISTENCE_2_0 = new DocumentTypeImpl(
			"jpa-persistence", "Java Persistence API configuration 2.0",
			"http://java.sun.com/xml/ns/persistence", "2.0", SchemaScope.PRIVATE, "persistence",
			"", "http://java.sun.com/xml/ns/persistence/persistence_2_0.xsd",
			SchemaLanguage.XML_SCHEMA, new File("external/jee/persistence_2_0.xsd"));

	/**
	 * The namespace string embeds 1.1.2, the same value passed as the version argument.
	 */
	public static final DocumentType MAVEN_ASSEMBLY_1_1_2 = new DocumentTypeImpl("maven-assembly",
			"Maven Assembly Descriptor",
			"http://maven.apache.org/plugins/maven-assembly-plugin/assembly/1.1.2", "1.1.2",
			SchemaScope.PRIVATE, "assembly", "", "http://maven.apache.org/xsd/assembly-1.1.2.xsd",
			SchemaLanguage.XML_SCHEMA, new File("external/maven/assembly-1.1.2.xsd"));

	/**
	 * The element name is the generic document, so the versioned namespace is what separates this
	 * type.
	 */
	public static final DocumentType MAVEN_CHANGES_1_0_0 = new DocumentTypeImpl("maven-changes",
			"Maven Changes", "http://maven.apache.org/changes/1.0.0", "1.0.0",
			SchemaScope.PRIVATE, "document", "", "http://maven.apache.org/xsd/changes-1.0.0.xsd",
			SchemaLanguage.XML_SCHEMA, new File("external/maven/changes-1.0.0.xsd"));

	/**
	 * The version 4.0.0 appears in the namespace, in the version argument and in both schema file
	 * names.
	 */
	public static final DocumentType MAVEN_POM_4_0_0 = new DocumentTypeImpl("maven-pom",
			"Maven Project Object Model", "http://maven.apache.org/POM/4.0.0", "4.0.0",
			SchemaScope.PRIVATE, "project", "", "http://maven.apache.org/xsd/maven-4.0.0.xsd",
			SchemaLanguage.XML_SCHEMA, new File("external/maven/maven-4.0.0.xsd"));

	/**
	 * Same layout as the other versioned-namespace entries: the version is in the namespace, the
	 * argument and both file names.
	 */
	public static final DocumentType MAVEN_SETTINGS_1_0_0 = new DocumentTypeImpl("maven-settings",
			"Maven Settings", "http://maven.apache.org/SETTINGS/1.0.0", "1.0.0",
			SchemaScope.PRIVATE, "settings", "",
			"http://maven.apache.org/xsd/settings-1.0.0.xsd", SchemaLanguage.XML_SCHEMA, new File(
					"external/maven/settings-1.0.0.xsd"));

	/**
	 * Empty namespace; the location is a bare ftp host URL rather than a schema file, while the
	 * local file names the 4-6 schema.
	 */
	public static final DocumentType MECAINP_4_6 = new DocumentTypeImpl("mecainp",
			"WIPO Input MECA", "", "4.6", SchemaScope.PRIVATE, "tmtrans", "",
			"ftp://mecain.wipo.int/", SchemaLanguage.XML_SCHEMA, new File(
					"external/wipo/mecainp/mecainp_4-6.xsd"));

	/**
	 * The namespace carries 1.0.0, but neither the remote nor the local schema name contains a
	 * version.
	 */
	public static final DocumentType PMD_RULESET_1_0_0 = new DocumentTypeImpl("pmd-ruleset",
			"Set of PMD rules", "http://pmd.sf.net/ruleset/1.0.0", "1.0.0", SchemaScope.PRIVATE,
			"ruleset", "", "http://pmd.sf.net/ruleset_xml_schema.xsd", SchemaLanguage.XML_SCHEMA,
			new File("external/pmd/ruleset_xml_schema.xsd"));

	/**
	 * The namespace has no version, so 6.2.0 is given only as the fourth argument.
	 */
	public static final DocumentType VISUALRULES_6_2_0 = new DocumentTypeImpl("visualrules",
			"The rule definitions of VisualRules", "http://www.visual-rules.com", "6.2.0",
			SchemaScope.PRIVATE, "configuration", "",
			"http://www.visual-rules.com/visualrules.xsd", SchemaLanguage.XML_SCHEMA, new File(
					"external/visualrules/visualrules.xsd"));

	/**
	 * The namespace contains a percent-encoded space (%20) kept literally in the string; the
	 * element name is GeneralException.
	 */
	public static final DocumentType VISUALRULES_STANDARD_TYPES_6_2_0 = new DocumentTypeImpl(
			"visualrules-standard-types", "The standard types of VisualRules", "http://www.visual-rules.com/types/Standard%20Types/",
			"6.2.0", SchemaScope.PRIVATE, "GeneralException", "",
			"http://www.visual-rules.com/standard_types.vr.xsd", SchemaLanguage.XML_SCHEMA,
			new File("external/visualrules/standard_types.vr.xsd"));

	/**
	 * Uses the element name scan and a namespace distinct from the beans entry's, with its schema
	 * bundled under external/jboss like the first entry.
	 */
	public static final DocumentType WELD_1_1 = new DocumentTypeImpl(
			"weld", "Weld configuration 1.1", "http://jboss.org/schema/weld/beans",
			"1.1", SchemaScope.PRIVATE, "scan", "",
			"http://jboss.org/schema/weld/beans_1_1.xsd", SchemaLanguage.XML_SCHEMA,
			new File("external/jboss/weld/beans_1_1.xsd"));

}
