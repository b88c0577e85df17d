/*
 * Defines the catalogue of numbered log messages and routes every logging and exception request
 * through one formatting path. Each constant holds a template with SLF4J "{}" placeholders, a
 * declared placeholder count and an optional I18N key, and the constructor stores the template
 * already prefixed with its L-number. All twelve public level methods forward to the private log
 * method. That method first compares the argument count with the declared count and warns through
 * ID_20 on a mismatch, then appends any throwable's stack trace as extra placeholders, and finally
 * dispatches to the matching SLF4J level. The toException and throwException methods bypass
 * logging and build a GlobalException from the I18N key and the arguments only.
 */
package ch.ipi.esv.util.logging;

import ch.ipi.esv.util.global.GlobalException;
import ch.ipi.esv.util.global.i18n.Internationalized;
import ch.ipi.esv.util.global.tuneables.Tunables;

import java.text.MessageFormat;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.helpers.MessageFormatter;
import org.slf4j.spi.LocationAwareLogger;

/**
 * Log messages with a fixed ID, which is prefixed to the message text as L0000. Each message knows the number of
 * placeholders it expects and optionally an I18N key used when it is turned into a {@link GlobalException}.
 * <p>
 * Messages can be logged at four levels: debug, info, warn or error. At every level a throwable can be passed, whose
 * stack trace (optionally together with an exception number) is appended to the message.
 */
public enum LogMessage implements Internationalized {

    /**
     * The template is a single bare placeholder, so its one argument becomes the whole text after
     * the prefix; with no I18N key, toException hands GlobalException a null key.
     */
    ID_0(0, "{}", 1),
    /**
     * The third value is the placeholder count that checkMessage compares with the arguments; it
     * is written by hand and not counted from the text, so editing a template means updating this
     * number as well. The fourth value, when present, is the I18N key passed to GlobalException.
     */
    ID_1(1, "Facade caught unexpected exception: {}", 1, "ipi.msg.default"),
    ID_2(2, "Missing java system property: {}", 1, "esv.msg.default"),
    ID_3(3, "The object {} in method {} is null.", 2, "esv.msg.object.null"),
    /**
     * Zero-placeholder messages expect no arguments; passing any still logs the message, but an
     * ID_20 warning is emitted first.
     */
    ID_4(4, "TrailMonitoring activation failed.", 0),
    ID_6(6, "The method {} failed with the unexpected exception: {}.", 2, "esv.msg.exception"),
    ID_10(10, "Build-Info: {}.", 1),
    ID_11(11, "No build information available.", 0),
    // --- Tracing ---
    ID_12(12, "Method {} exceeded its memorybudget of {}. {}", 3),
    ID_13(13, "Method {} exceeded its timebudget of {}. {}", 3),
    // --- XML / SAX ---
    ID_14(14, "Within an XML document, an invalid relative system ID {} was found.", 1),
    ID_15(15, "Within an XML document, a SAX problem was found.", 0),
    /**
     * checkMessage emits this warning itself and passes exactly three arguments, matching the
     * declared 3, so the nested check on ID_20 never warns again.
     */
    ID_20(20, "Log message {} has {} placeholder(s), but got {} argument(s)", 3),
    ID_21(21, "I18N text with message key {} does not exist for language {}.", 2),
    ID_22(22, "Calculated Shrinkwrap dependency, which was not resolved: {}", 1),
    ID_23(23, "Looked for JBoss configuration directory, which was not resolved, using system property {}", 1),
    ID_24(24, "Can't read JBoss configuration XML file: {}", 1),
    ID_25(25, "Can't read JBoss application users Properties file: {}", 1),
    /**
     * Four-digit IDs fill the padded pattern exactly, giving the prefix "L1000"; shorter IDs are
     * zero-padded, e.g. 3 becomes "L0003".
     */
    ID_1000(1000, "Version violation", 0, "esv.msg.db.version"),
    ID_1001(1001, "A object of type {} should be deleted with ID {}, but none was found.", 2),
    ID_2015(2015, "Could not find user {}", 1),
    ID_2016(2016, "Data for user ID {} can't be loaded: {} has the invalid value {}", 3),
    ID_2101(2101, "Processing: {}", 1),

    ID_2201(2201, "I/O: {}", 1),
    ID_2202(2202, "Image Format: {}", 1),
    ID_2203(2203, "Image Metadata: {}", 1),
    ID_2204(2204, "Image: {}", 1),
    ID_2205(2205, "Color space: {}", 1),
    ID_2206(2206, "Image with hash {} should be unique, but was found for the following IDs: {}", 2),

    /**
     * Same text as ID_2101; in the log output only the L-prefix tells the two apart.
     */
    ID_2207(2207, "Processing: {}", 1),

    /**
     * Quotes and angle brackets in a template are kept literally; only "{}" pairs are replaced
     * when formatting.
     */
    ID_3000(3000, "NamingException during JNDI lookup or initial context creation for <{}> occured with: \"{}\" ", 2,
            "esv.msg.default"),
    ID_3001(3001, "Releasing the JBoss cache failed: Ignoring.", 0),
    ID_3002(3002, "JMS Message ({}) arrived at {}. (age={})", 3),
    ID_3003(3003, "JMS Message ({}) expired. (age={})", 2),
    ID_3004(3004, "Tried to send an e-mail from {} to {}, but this failed with the following error message: {}", 3),
    ID_3005(3005,
            "Allocating direct memory failed, performing garbage collection and trying again. Maybe tune the VM with -XX:MaxDirectMemorySize.",
            0),
    ID_3006(3006, "Calling garbage collector with intent to collect existing MappedByteBuffers.", 0),
    ID_3007(3007, "Closing source failed.", 0), ID_3008(3008, "Closing input channel failed.", 0),
    ID_3009(3009, "Closing output channel failed.", 0), ID_3010(3010, "Closing output stream failed.", 0),
    ID_3011(3011,
            "Could not find getUnderlyingConnection or getUnderlyingStatement on JBoss WrappedConnection and WrappedStatement.",
            0),
    ID_3012(3012, "Connection is not an Oracle connection: {}", 1),
    ID_3013(3013, "Statement is not an Oracle prepared statement: {}", 1),
    ID_3014(3014, "Could not get connection from prepared statement.", 0),
    ID_4000(4000, "Failed to convert the String value <{}> to a <{}> type with: \"{}\"", 3,
            "esv.msg.conversion.type"),
    ID_4002(4002, "Text with key '{}' in {} has not been translated from English, skipping: '{}'", 3),
    ID_4003(4003, "SQL statements written to {}", 1),

    // --- ZahlungsService 5400.. ---
    ID_5400(5400, "Payment Portal Error - Consumer payment execution failed for Consumer ID {} and Order ID {}: {}.", 3),
    ID_5401(5401, "Payment Portal Error - Payment execution failed.", 0),
    ID_5402(5402, "Payment Portal Error - An unexpected error has occurred. Error message: {} ", 1),
    ID_5405(5405, "Payment Portal Error - Invalid state transition for Payment ID {} from {} to {}.", 3),
    ID_5410(5410, "Payment Portal Info - Job {}: Job information updated with following information: {}", 2),
    ID_5411(5411,
            "Payment Portal Error - Job {}: Exception by call postfinance directlink interface. The call of interface is failed. Error message: {}. ",
            2),
    ID_5412(5412,
            "Payment Portal Error - Job {}: Exception by call postfinance directlink interface. The response of interface (XML) is not readable/interpretable. Error message: {}. ",
            2),
    ID_5413(5413,
            "Payment Portal Error - Job {}: Exception by evaluate the xml-result of postfinance directlink interface. Error message: {}.",
            2),
    /**
     * Four placeholders are declared; when a throwable is logged, log appends the trace after the
     * caller's arguments, so a call with only three arguments would put the trace into the pfState
     * slot and leave the trailing placeholder unfilled.
     */
    ID_5414(5414,
            "Payment Portal Error - Job {}: Exception by unknown state in result of postfinance directlink interface. Payment with orderId {} and state {} found at postfinance with pfState {}. ",
            4),
    ID_5415(5415,
            "Payment Portal Error - Job {}: The field enable on database table PP_JOB is not active or job is already running.",
            1),
    ID_5416(5416, "Payment Portal Error - Job {}: Timer could not started because unknown timer type {}.", 2),
    ID_5417(5417,
            "Payment Portal Error - Job {}: Exception by the update or notification of payment with paymentId {} and state transition from {} to {}. ",
            4),
    ID_5418(5418, "Payment Portal Error - Job {}: Exception by the delete of payment with paymentId {} and state {}.",
            3),

    // --- eTmB 5500.. ---
    ID_5500(5500, "eTrademark Error - A technical error occured. {}", 1),
    ID_5501(5501, "Number of Applications marked as deleted = {}", 1),
    ID_5502(5502, "Application deleted = {}", 1),
    ID_5503(5503, "Error marking expired applications as deleted.", 0),
    ID_5504(5504, "Error deleting expired applications.", 0),
    ID_5505(5505, "Error fetching application {} for ESV processing.", 1),

    ID_6500(6500, "Facade caught unexpected exception: {}", 1),
    ID_6501(6501, "Import started from ({}).", 1),
    ID_6502(6502, "Import finished from ({}): keywords({}), cases({}), entries=({}) processed.", 4),
    ID_6503(6503, "Import from ({}) failed.", 1),
    ID_6504(6504, "Processing image with ImageProcessor (BlobProcessor) failed.", 0),
    ID_6505(6505, "Converting data from BAGIS failed.", 0),
    ID_6506(6506, "Missing anchor for {} ", 1),
    ID_6507(6507, "Export from webclient failed.", 0),
    ID_6601(6601, "Unknown Schutztitel Type: {}.", 1),
    ID_6602(6602, "OneToOneIndexerStrategy erwartet genau ein Feld als Eingang.", 0),

    ID_7000(7000, "{} Dokument(e) {} wurden dem Dossier {} [ID {}] in Rubrik {} zugewiesen.", 5),
    ID_7001(7001, "Die Sendung {} der Abteilung {} wurde geloescht.", 2),
    ID_7003(7003, "Die Sendung {} der Abteilung {} wurde archiviert.", 2),
    ID_7004(7004, "Es wurde eine E-Mail an SPS zur Sendung {} der Abteilung {} gesandt.", 2),
    ID_7005(7005, "Sendung {} wurde nicht versendet.", 1),
    ID_7006(7006, "Ressource [{}] konnte nicht reserviert werden für den Prozess [{}].", 2,
            "esv.process.resource.acquire.failed"),
    ID_7007(7007, "Ressource [{}, {}] reserviert für den Prozess [{}].", 3),
    ID_7008(7008, "Ressource [{}, {}] konnte nicht freigegeben werden.", 2),
    ID_7009(7009, "Bild beim Eingang konvertiert. Geschaeftstyp=[{}] Dokument=[{}] inhalt=[{}].", 3),
    /**
     * This Domtrac group shares one I18N key, so the GlobalException built from any of them
     * carries the same key while the log line keeps the specific ID.
     */
    ID_7010(7010, "Domtrac-ZIP für Sendung mit der ID {} konnte nicht erstellt werden.", 1,
            "esv.msg.dds.unexpected.error"),
    ID_7011(7011, "Domtrac-Service konnte unter der URL {} nicht gefunden. HTTP-Status: {}, Abfrage: {}", 3,
            "esv.msg.dds.unexpected.error"),
    ID_7012(7012, "Interner Fehler vom Domtrac Rest-Service. HTTP-Status: {}, URL: {}, Abfrage: {}", 3,
            "esv.msg.dds.unexpected.error"),
    ID_7013(7013, "Die Anweisung konnte von Domtrac nicht verarbeitet werden. HTTP-Status: {}, URL: {}, Abfrage: {}", 3,
            "esv.msg.dds.unexpected.error"),
    ID_7014(7014, "Die Sendung mit der ID {} konnte nicht an Domtrac gesendet werden.", 1,
            "esv.msg.dds.unexpected.error"),
    ID_7015(7015, "Fehlende Konfiguration für Domtrac. Schlüssel: {}.", 1, "esv.msg.dds.unexpected.error"),
    ID_7100(7100,
            "Es wurde ein Fehler beim parsen der Antwort von Fabasoft bei der Suche von vorregistrierten Sendungen aufgetreten.",
            0), ID_7101(7101,
            "Es gab einen Fehler bei Eingabe-/Ausgabe-Operationen in der Suche von vorregistrierten Sendungen.", 0),
    ID_7102(7102, "Registrierdatum vom Dokument mit der ID {} konnte nicht geparst werden. Wert des Datums ist {}.", 2),
    ID_7103(7103, "Suche nach der Eingangssendung mit der ObjektAdresse {} ist fehlgeschlagen.", 1),
    ID_7105(7105, "Delete für das Objekt mit der Adresse {} ist fehlgeschlagen.", 1),
    ID_7106(7106, "Das Dokument mit der ObjektAdresse {} konnte nicht registriert werden.", 1),
    ID_7107(7107, "Die Suche von nichtversendeten Dokumente für Dossier mit der Adresse {} ist fehlgeschlagen.", 1),
    ID_7108(7108, "Bei der Erstellung der Ausgangsendung mit Objekadresse {} ist ein Fehler aufgetreten.", 1),
    ID_7110(7110, "Zuweisen der Dokumente an das Dossier mit der Adresse {} ist fehlgeschlagen.", 1,
            "esv.msg.fabasoft.unexpected.error"),
    ID_7111(7111, "Dokument mit der Adresse {} konnte nicht archiviert werden.", 1),
    ID_7112(7112, "Suche der Dossiers nach dem Parameter {} ist fehlgeschlagen. Query: {}", 2),
    ID_7113(7113, "Registrierung des Dokumentes im Dossier mit der Adresse {} ist fehlgeschlagen.", 1),
    ID_7114(7114, "Holen der Dokumente vom Dossier mit der Adresse {} ist fehlgeschlagen.", 1),
    ID_7115(7115, "Benutzer {} hat Dokument {} mit Typ {} in {} erstellt.", 4),
    ID_7116(7116, "Benutzer {} hat Dossier {} zu {} umbenannt.", 3),
    ID_7117(7117, "Erstellung der Eingangssendung mit dem Titel {} ist fehlgeschlagen.", 1),
    ID_7118(7118, "Änderung der Dokumentenklasse zu {} von Dokument {} ist fehlgeschlagen.", 2),
    ID_7119(7119, "Das Setzen der Unterschrift {} auf Dokument {} ist fehlgeschlagen.", 2),
    ID_7120(7120, "Der Inhalt für {} konnte nicht geändert werden.", 1),
    ID_7121(7121, "Die Sendung {} konnte nicht versendet werden.", 1),
    ID_7122(7122, "Sendung {} konnte an Adresse {} ({}) mit Versandart {} nicht versendet werden. Status: {}", 5),
    ID_7123(7123, "Beim Ermitteln der Benutzerinformationen für Benutzer {} ist ein Fehler aufgetreten.", 1),
    ID_7124(7124, "Der Inhalt für {} konnte nicht gelesen werden.", 1),
    ID_7125(7125, "Beim Lesen der folgenden Dokumente ist ein Fehler aufgetreten: {}.", 1),
    ID_7126(7126, "Folgende Dokumente wurden in Fabasoft nicht gefunden: {}.", 1),
    ID_7127(7127, "Beim Holen des Links für die Adresse {} ist ein Fehler aufgetreten.", 1),
    ID_7128(7128, "{} für Text {} konnten nicht ermittelt werden.", 2),
    ID_7129(7129, "Die Versandadressen für Dokument {} konnten nicht geändert werden.", 1),
    ID_7130(7130, "Die Versandadressen für Dokument {} konnten nicht gelesen werden.", 1),
    ID_7131(7131, "Beim Aufruf der URL {} aus dem Fabasoft-Adapter ist ein Fehler aufgetreten: {}", 2),
    ID_7132(7132, "Die Sendung {} konnte nicht finalisiert werden.", 1),
    ID_7133(7133, "Der Zugriffstatus {} konnte nicht gelesen werden.", 1),
    ID_7134(7134, "Die Suche von nicht versendeten Sendungen für die Ordnungsposition {} ist fehlgeschlagen.", 1),
    ID_7135(7135, "Das Lesen der Fachdaten für {} ist fehlgeschlagen.", 1),
    ID_7136(7136, "Die Schlagwörter für Dokument {} konnten nicht geändert werden.", 1,
            "esv.msg.fabasoft.unexpected.error"),
    ID_7137(7137, "Die Fachdaten für {} konnten nicht geändert werden.", 1, "esv.msg.fabasoft.unexpected.error"),
    ID_7138(7138, "Der Inhalt konnte nicht zur Sendung {} hinzugefügt werden.", 1, "esv.msg.fabasoft.unexpected.error"),
    ID_7139(7139, "Die Eingangssendung für Dokument {} konnte nicht gefunden werden.", 1,
            "esv.msg.fabasoft.unexpected.error"),
    ID_7140(7140, "Die verbundenen Dokumente für Dossier {} und Dokument {} konnten nicht gelesen werden.", 2,
            "esv.msg.fabasoft.unexpected.error"),
    ID_7142(7142, "Der Titel {} des Dokuments {} konnte nicht gesetzt werden.", 2, "esv.msg.fabasoft.unexpected.error"),
    ID_7143(7143, "Das Dossier {} konnte nicht kopiert werden.", 1, "esv.msg.fabasoft.unexpected.error"),
    ID_7144(7144, "Das Dokumentdatum {} konnte auf dem Dokument {} nicht gesetzt werden.", 2,
            "esv.msg.fabasoft.unexpected.error"),
    ID_7202(7202, "Fehler im Aufgabenmanagement - Das Filterprofil {} des Benutzers {} konnte nicht geladen werden.", 2),

    ID_7203(7203, "Fehler beim Suchen der Aufgaben.", 0, "ipi.msg.default"),

    ID_7300(7300, "Gebühr mit ID {} konnte nicht gelesen werden.", 1),

    ID_7400(7400, "Frist für Geschäft {} erstellt: {}.", 2),
    ID_7401(7401, "Frist für Geschäft {} geändert zu {}.", 2),
    ID_7402(7402, "Termin für Geschäft {} erstellt: {}.", 2),
    ID_7403(7403, "Termin für Geschäft {} geändert zu {}.", 2),
    ID_7404(7404, "Frist-Inkonsistenz für Geschäft {} mit ID {}. Folgende Gesuchsnummern wurden gefunden: {}.", 3),
    ID_7405(7405, "Frist-Inkonsistenz für Geschäft {} mit ID {}. Folgende Schutztitelnummern wurden gefunden: {}.", 3),
    ID_7406(7406, "Termin-Inkonsistenz für Geschäft {} mit ID {}. Folgende Gesuchsnummern wurden gefunden: {}.", 3),
    ID_7407(7407, "Termin-Inkonsistenz für Geschäft {} mit ID {}. Folgende Schutztitelnummern wurden gefunden: {}.", 3),

    ID_7500(7500, "Der Vorgang {} im Geschaeft {} wurde abgebrochen.", 2),
    ID_7501(7501, "Der Vorgang kann mit Regelset 'Vorgang prüfen' nicht validiert werden {}.", 1),
    ID_7502(7502, "Die Ausführung des Regeltasks für Regelset {} ist fehlgeschlagen (zu verfizierendes Objekt {}).", 2),
    ID_7504(7504, "ACM Casehandler wegen {} abgeschlossen.", 1),
    ID_7505(7505, "Abschlussbedingungen für ACM Casehandler nicht erfüllt.", 0),
    ID_7506(7506, "Fehler beim Aufruf des Regelservices {}", 1),
    ID_7507(7507, "Die Aufgabe mit der {} ist nicht mehr aktiv.", 1),
    ID_7509(7509, "Regel für Aktion im Import OMPI mit IRNummer {} und Code {} ergibt {}.", 3),
    ID_7510(7510, "Validieren der Aufgabe {} im Vorgang {} ergibt {}.", 3),
    ID_7511(7511, "Auswerten der Fristen und Termine im Vorgang {} ergibt {}.", 2),
    /**
     * The "\n" inside the template breaks the logged line; placeholders after it still count
     * toward the declared 6.
     */
    ID_7512(7512, "Das Ergebnis von Regelset 'Vorgang vorschlagen' lautet: {}. \n Eingabeparamter: {}, {}, {}, {}, {} ",
            6),
    ID_7513(7513,
            "Das Ergebnis von Regelset 'Vorgang prüfen' für Vorgang {} ist {}. \n Eingabeparamter: {}, {}, {}, {}, {}, {} ",
            8),
    ID_7515(7515, "Das Ergebnis von der Strategie '{}' für den Taskflow lautet {}.", 2),
    ID_7516(7516, "Es ist ein Fehler bei der Auswertung der Strategie '{}' für den Taskflow aufgetreten: {}.", 2),
    ID_7517(7517, "Die Auswertung der Strategie '{}' für den Taskflow wurde abgebrochen: {}.", 2),
    ID_7518(7518,
            "Das Ergebnis von Regelset 'Fristregeln auswerten' für Frist {} im IR Geschäft ist {}. \n Eingabeparamter: {}, {}, {} ",
            5),
    ID_7519(7519, "Das Ergebnis von Regelset 'Terminregeln auswerten' für Termin {} ist {}. \n Eingabeparamter: {}, {}, {} ",
            5),
    ID_7520(7520, "Das Ergebnis von Regelset 'Prozess bestimmen' lautet: {}. \n Eingabeparamter: {}, {}, {}, {}, {}, {},{} ",
            8),
    ID_7521(7521, "Das Ergebnis der Regel '{}' lautet: {}. \n Eingabeparameter: {} ", 3),
    /**
     * The two literals are concatenated into one template with a single placeholder for the
     * returned date.
     */
    ID_7522(7522, "Das Datum {} wurde von einer Regel zurückgegeben. Dieses Datum ist jedoch als Rückgabewert nicht " +
            "erlaubt, da es bedeutet, dass das Datum in der Regel gar nicht gesetzt wurde. ", 1),

    ID_7600(7600, "Fehler im BPMS - Ein technischer Fehler ist aufgetreten.", 0),
    ID_7601(7601, "Benutzer {} hat die Aufgabe {} geändert zu {}.", 3),
    ID_7602(7602, "Fehler beim Schreiben im BPMS - Die Daten {} sind veraltet.", 1),
    ID_7603(7603, "Benutzer {} hat die Aufgabe {} abgeschlossen.", 2),
    ID_7604(7604, "Benutzer {} hat den Prozess {} mit den Daten {} gestartet [ID {}].", 4),
    ID_7605(7605, "Fehler beim Aufruf eines Remote Services {}.", 1),
    ID_7607(7607, "Das Event {} wurde dem Prozess {} gesandt.", 2),
    ID_7608(7608, "Die Daten {} wurden auf dem Prozess {} für den Kontext {} geschrieben.", 3),
    ID_7609(7609, "Die Validierung der Aufgabe ist fehlgeschlagen: {}.", 1),
    ID_7610(7610, "Benutzer {} hat den Prozess mit der ID {} mit der Begründung {} gelöscht.", 3),
    ID_7611(7611, "Der Prozess ist nicht mehr aktiv: {}.", 1),
    ID_7612(7612, "Der Assignee ist ein ungültiger Benutzer: {}.", 1),
    ID_7613(7613, "Die Konfiguration für die Aufgabe {} lautet: {}.", 2),
    ID_7614(7614, "Es wurde keine Strategie zum Taskflow für Aufgabe {} gefunden.", 1),
    ID_7615(7615, "Die folgenden Prozessdaten werden auch bei Bulk-Operationen ausgelesen: {}.", 1),
    ID_7616(7616 , "Ein fachlicher Fehler ist aufgetreten: {}.", 1,"esv.msg.process.fach.error"),
    ID_7617(7617 , "Eine Abfrage hat das Maximum der zugelassnenen Resultsets erreicht/überschritten: {}.", 1),
    /**
     * A zero-placeholder message with a key still produces a GlobalException; its argument array
     * is then expected to be empty.
     */
    ID_7618(7618 , "Prozess konnte nicht gestartet werden, dass Zeitlimit wurde überschritten.", 0, "esv.msg.process.start.error"),
    ID_7619(7619 , "Prozess konnte nicht gestartet werden.", 0, "esv.msg.process.start.error"),
    ID_7700(7700, "Fehler in der Dokumenterstellung - Ein technischer Fehler ist aufgetreten.", 0,
            "esv.msg.edc.unexpected.error"),
    ID_7701(7701, "Das Dokument {} wurde erstellt. Order-Token {}, Instruction-Token {}.", 3),
    ID_7702(7702, "Das Dokument {} wurde bearbeitet. Order-Token {}, Instruction-Token {}.", 3),
    ID_7703(7703,
            "Das Dokument wurde vom officeatwork Server nicht zurückgeliefert. Status: {}, Order-Token {}, Instruction-Token {}. ",
            3, "esv.msg.edc.unexpected.error"),
    ID_7704(7704, "Die Antwort von officeatwork konnte nicht verarbeitet werden: URL: {}, Antwort: {}", 2,
            "esv.msg.edc.unexpected.error"),
    ID_7705(7705, "Interner Fehler von officeatwork. HTTP-Status: {}, URL: {}, Abfrage: {}", 3,
            "esv.msg.edc.unexpected.error"),
    ID_7706(7706, "Ungültige officeatwork Tokens oder Seite nicht gefunden. HTTP-Status: {}, URL: {}, Abfrage: {}", 3,
            "esv.msg.edc.unexpected.error"),
    ID_7707(7707, "Die Anweisung konnte von officeatwork nicht verarbeitet werden. HTTP-Status: {}, URL: {}, Abfrage: {}",
            3, "esv.msg.edc.unexpected.error"),
    ID_7708(7708, "Die OSC Vorlage mit ID {} konnte nicht gefunden werden.", 1, "esv.msg.edc.unexpected.error"),
    ID_7709(7709, "Das OSC für die Vorlage mit ID {} konnte nicht erstellt werden.", 1, "esv.msg.edc.unexpected.error"),
    ID_7710(7710, "Fehlende Konfiguration für die Dokumenterstellung. Schlüssel: {}.", 1,
            "esv.msg.edc.unexpected.error"),
    ID_7711(7711, "Verbindungsfehler mit officeatwork: URL: {}, Abfrage: {}", 2,
            "esv.msg.edc.unexpected.error"),
    ID_7712(7712, "Zeitüberschreitung nach {} Millisekunden. Die Dokumenterstellung in officeatwork konnte nicht abgeschlossen werden.",
            1, "esv.msg.edc.unexpected.error"),
    ID_7801(7801, "Konnte keine Verbindung herstellen mit {}, Fehlermeldung: {}.", 2),
    ID_7803(7803, "Healthcheck ist gescheitert.", 0),
    ID_7804(7804, "Missing Resource for key {} with locale {}, trying to load from {}.", 3),
    ID_7805(7805, "@UserTask Annotation missing for Task Controller {}.", 1),
    ID_7806(7806, "View mapping for task {} missing.", 1),

    ID_7903(7903, "Der Antrag, mit dem Status {}, kann nicht verfügt werden.", 1,
            "esv.msg.antrag.verfuegung.bestimmen"),

    ID_7952(7952, "{} konnte nicht gefunden werden.", 1),
    ID_7953(7953, "{} wurde nicht gesetzt.", 1),
    ID_7954(7954, "Mindestens ein Wert muss gesetzt sein: {}.", 1),
    ID_7955(7955, "{} ist mehrfach vorhanden.", 1),
    ID_7957(7957, "{} ist ungültig.", 1),
    ID_8000(8000, "Geschäft erstellt mit {}: {}.", 2), ID_8001(8001, "Geschäft mit ID {} geändert zu {}.", 2),
    ID_8002(8002, "Geschäft mit ID {} und Marke mit Gesuchsnummer {} validiert.", 2),
    ID_8003(8003, "Assignee {} wurde festgelegt für Prozess {} und Geschäft {}.", 3),
    ID_8004(8004, "Geschäft für EDossier {} wurde nicht gefunden.", 1),
    ID_8005(8005, "Es wurde eine E-Mail vesendet. Betreff: {} Empfänger: {}.", 2),
    ID_8006(8006, "Verbindungsfehler mit BAEX: URL: {}, XML: {}", 2, "esv.msg.baex.unexpected.error"),
    ID_8007(8007, "Der BAEX-Auftrag konnte nicht verarbeitet werden. HTTP-Status: {}, URL: {}, XML: {}", 3,
            "esv.msg.baex.unexpected.error"),
    ID_8009(8009,
            "'Prozess Bestimmen' konnte nicht notifiziert werden, weil keine Notifikationsnachricht definiert ist.",
            0),

    ID_8010(8010,
            "Für den Schutztitel mit der ID {} sollte eine " +
                    "publizierte Bemerkung erstellt werden, aber es gibt dafür " +
                    "kein dazu gehöriges Ereignis.",
            1), ID_8011(8011, "Publikationstext für {} und {} konnte nicht gelesen werden.", 2),
    ID_8012(8012, "Das Geschäft ist von einem anderen Benutzer geändert worden.", 0,
            "esv.msg.geschaeft.geaendert"),
    ID_8013(8013, "Beim Aufruf der URL {} aus dem Register ist ein Fehler aufgetreten: {}", 2),
    ID_8014(8014, "Bei der Bildkonvertierung ist ein Fehler aufgetreten: {}", 1, "esv.msg.default"),
    ID_8015(8015,"Bei der Konvertierung des Antragsdokuments in ein XML ist ein Fehler aufgetreten.", 0, "esv.msg.default"),
    ID_8016(8016,"Bei der Konvertierung des Antragsdokument-XML in ein Objekt ist ein Fehler aufgetreten.", 0, "esv.msg.default"),
    ID_8017(8017,"Fehler beim Aufruf einer Migrationsmethode für ein Antragsdokument, Methode: {}", 1, "esv.msg.default"),
    ID_8018(8018,"Überschneidende Chronologie in der Historie für Ereignis {} und {} vorhanden.", 2),
    /**
     * The key is used only by toException and throwException; logging always uses the German or
     * English template text, never the I18N key.
     */
    ID_8102(8102, "WDL line is too long, should have a maximum of {} characters, but has {}: {}", 3,
            "esv.msg.wdl.line.too.long"),
    ID_8103(8103, "Word in WDL contains carriage return or linefeed: {}", 1),
    ID_8104(8104, "CH-Marke-Geschäft {} konnte nicht dupliziert werden.", 1, "esv.msg.default"),
    ID_8201(8201, "Import OMPI mit IRNummer {} und Code {} hat mangelhafte Eingabewerte (Geschaeft {}).", 3),
    ID_8202(8202, "Import OMPI mit IRNummer {} und Code {} benötigt ein bestehendes Geschaeft.", 2),
    ID_8203(8203, "Import OMPI mit IRNummer {} und Code {} wird nicht bearbeiteti.", 2),
    ID_8204(8204, "Import OMPI mit IRNummer {} und Code {} wird manuell bearbeitet.", 2),
    ID_8205(8205, "Import OMPI mit IRNummer {} und Code {} wird neu erfasst.", 2),
    ID_8206(8206, "Import OMPI mit IRNummer {} und Code {} wird mit Vorgang/Prozess {} weiter bearbeitet.", 3),
    ID_8210(8210, "Die Historie für IR Marke Geschaeft mit ID {} kann nicht geschrieben werden. Text für I18N Schlüssel {} fehlt.", 2,
            "esv.msg.ir.marke.geschaeft.historieneintrag.schreiben"),

    ID_8211(8211, "Für die Sendung {} wurde der Fachbegriff {} nicht gefunden.", 2),
    ID_8212(8212, "Import OMPI mit IRNummer {} und Code {} wird im eDossier abgelegt.", 2),
    ID_8213(8213, "Import OMPI mit IRNummer {} und Code {} wird im eDossier abgelegt. Das Geschäft wird abgeschlossen.", 2),

    ID_8301(8301,"Eine Registeränderung ohne Änderung am CH-Patent {} für die Attribute {} wurde durchgeführt. ", 2),

    ID_8401(8401, "Fehlende Konfiguration für EP Geschäft. Schlüssel: {}.", 1, "esv.msg.missing.configuration"),
    /**
     * The placeholders of the concatenated literals add up to the declared 5: three in the first
     * part and two in the second.
     */
    ID_8402(8402, "Die Jahresgebühr {} für das EP {} und Geschäft {} konnte nicht verifiziert werden; es wurden "
            + "{} BAGIS-Gebühren und {} ESV-Gebühren gefunden.", 5),

    ID_9600(9600, "PHTool Client. Problem occurred {}.", 1, "esv.msg.default"),

    /**
     * This semicolon ends the constant list so that fields and methods can follow; the comma
     * before it is allowed in Java.
     */
    ;


    /**
     * Never negative, because the constructor rejects any value below LOWEST_ID.
     */
    private final int id;
    /**
     * Holds the template with messageID and ": " in front, so getMessage, toString,
     * getFormattedMessage and log all see the prefixed form.
     */
    private final String message;
    /**
     * Expected number of caller arguments, excluding the placeholders that log appends for a
     * throwable.
     */
    private final int messageParameters;
    /**
     * "L" followed by at least four digits; checkMessage passes it alone to the ID_20 warning.
     */
    private final String messageID;
    /**
     * Null for every constant declared with only three values.
     */
    private final String i18nKey;


    // ---------------------------------------------------------------------------------------------------------------
    // Constants
    private static final int LOWEST_ID = 0;
    /**
     * Read once when the enum is initialised, under this class with default true; the field is
     * final, so later changes to the tunable do not reach it.
     */
    private static final boolean PORTABLE_STACKTRACE =
            Tunables.getBoolean(LogMessage.class, "portable_stacktrace", true);
    /**
     * Adds one placeholder on a new line, which receives the trace text.
     */
    private static final String APPENDIX_EXCEPTION = "\n{}";
    /**
     * Adds two placeholders, for the number and then the trace, matching the order in which log
     * appends them.
     */
    private static final String APPENDIX_EXCEPTION_WITH_NUMBER = "\nException number: {}\n{}";
    /**
     * Sentinel for "no number". log includes a number only when it is greater than this, so 0 is
     * treated as a real exception number.
     */
    private static final long NO_EXCEPTION_NUMBER = -1;


    /**
     * Constants declared without a key go through here and get a null i18nKey.
     */
    LogMessage(int id, String message, int messageParameters) {

        this(id, message, messageParameters, null);
    }

    LogMessage(int id, String message, int messageParameters, @Nullable String i18nKey) {

        // An exception thrown while an enum constant is being built surfaces as an
        // ExceptionInInitializerError on first use of the enum, so a bad ID stops the whole class
        // from loading.
        if (id < LOWEST_ID) {
            throw new IllegalArgumentException("ID must not be lower than " + LOWEST_ID);
        }
        this.id = id;

        // StringUtils.isEmpty is true for both null and "", so neither kind of template gets
        // through.
        if (StringUtils.isEmpty(message)) {
            throw new IllegalArgumentException("Message must exist.");
        }


        // The pattern zero-pads to at least four digits: id 3 gives "L0003", id 7000 gives
        // "L7000", and a five-digit id keeps all its digits.
        this.messageID = MessageFormat.format("L{0,number,0000}", this.id);
        // e.g. ID_3 stores "L0003: The object {} in method {} is null.".
        this.message = this.messageID + ": " + message;
        this.messageParameters = messageParameters;
        this.i18nKey = i18nKey;
    }

    /**
     * Returns the raw number without the "L" prefix or padding.
     */
    public int getID() {
        return id;
    }

    /**
     * The prefixed template with its placeholders still unfilled.
     */
    @Nonnull
    public String getMessage() {
        return message;
    }

    /**
     * Substitutes the arguments through SLF4J's MessageFormatter without checking their count and
     * without logging anything, e.g. ID_3 with ("order", "save") returns "L0003: The object order
     * in method save is null.".
     */
    @Nonnull
    public String getFormattedMessage(Object... args) {
        return MessageFormatter.arrayFormat(this.message, args).getMessage();
    }

    /**
     * Null for constants declared without a key; callers must handle that case.
     */
    @CheckForNull
    public String getI18NKey() {
        return i18nKey;
    }

    /**
     * Same value as getMessage, so string concatenation and debugger views show the prefixed
     * template.
     */
    @Override
    public String toString() {
        return this.message;
    }


    /**
     * Only the I18N key and the arguments reach GlobalException; the L-number and the template
     * text do not. The exception is returned, not thrown.
     */
    @Nonnull
    public GlobalException toException(Object... args) {

        return new GlobalException(i18nKey, args);
    }


    /**
     * Same as above, with t passed to GlobalException as well.
     */
    @Nonnull
    public GlobalException toException(Throwable t, Object... args) {

        return new GlobalException(i18nKey, args, t);
    }


    /**
     * Always throws. Because the method is declared void, a caller that must return a value can
     * write "throw toException(...)" instead to make the end of the flow explicit.
     */
    public void throwException(Object... args) throws GlobalException {

        throw toException(args);
    }


    /**
     * Always throws the exception built by toException(t, args), which includes the cause.
     */
    public void throwException(Throwable t, Object... args) throws GlobalException {

        throw toException(t, args);
    }


    /**
     * Logs a warning ({@link #ID_20}) if the number of arguments does not match the number of placeholders.
     *
     * @param logger the logger to warn to, no warning if {@code null}
     * @param args the arguments given for the message
     */
    private void checkMessage(Logger logger, Object... args) {
        // A null array, such as from an explicit null vararg, counts as zero arguments.
        int arguments = 0;
        if (args != null) {
            arguments = args.length;
        }
        // Without a logger the mismatch goes unreported, and a matching count also skips the
        // warning.
        if (this.messageParameters != arguments && logger != null) {
            // Passes the short ID rather than the full text, e.g. ID_3 called with one argument
            // logs "L0020: Log message L0003 has 2 placeholder(s), but got 1 argument(s)". The
            // original message is still logged afterwards.
            ID_20.warn(logger, this.messageID, this.messageParameters, arguments);
        }
    }

    /**
     * Each public level method only picks the level constant and forwards. Variants without
     * exceptionNumber pass NO_EXCEPTION_NUMBER, and variants without a throwable pass null, which
     * skips the trace appendix entirely.
     */
    public void debug(Logger logger, Object... args) {
        log(LocationAwareLogger.DEBUG_INT, logger, args, NO_EXCEPTION_NUMBER, null);
    }

    /**
     * The trace is appended without a number, using APPENDIX_EXCEPTION.
     */
    public void debugWithThrowable(Throwable t, Logger logger, Object... args) {
        log(LocationAwareLogger.DEBUG_INT, logger, args, NO_EXCEPTION_NUMBER, t);
    }

    /**
     * A negative exceptionNumber makes this behave like the two-argument variant; zero or more
     * adds the "Exception number" line.
     */
    public void debugWithThrowable(Throwable t, long exceptionNumber, Logger logger, Object... args) {
        log(LocationAwareLogger.DEBUG_INT, logger, args, exceptionNumber, t);
    }

    /**
     * Info level, same path as debug: check, no appendix, then logger.info.
     */
    public void info(Logger logger, Object... args) {
        log(LocationAwareLogger.INFO_INT, logger, args, NO_EXCEPTION_NUMBER, null);
    }

    public void infoWithThrowable(Throwable t, Logger logger, Object... args) {
        log(LocationAwareLogger.INFO_INT, logger, args, NO_EXCEPTION_NUMBER, t);
    }

    public void infoWithThrowable(Throwable t, long exceptionNumber, Logger logger, Object... args) {
        log(LocationAwareLogger.INFO_INT, logger, args, exceptionNumber, t);
    }

    /**
     * Warn level, also used internally by checkMessage through ID_20.
     */
    public void warn(Logger logger, Object... args) {
        log(LocationAwareLogger.WARN_INT, logger, args, NO_EXCEPTION_NUMBER, null);
    }

    public void warnWithThrowable(Throwable t, Logger logger, Object... args) {
        log(LocationAwareLogger.WARN_INT, logger, args, NO_EXCEPTION_NUMBER, t);
    }

    public void warnWithThrowable(Throwable t, long exceptionNumber, Logger logger, Object... args) {
        log(LocationAwareLogger.WARN_INT, logger, args, exceptionNumber, t);
    }

    /**
     * Error level; without a throwable the caller's arguments reach logger.error unchanged.
     */
    public void error(Logger logger, Object... args) {
        log(LocationAwareLogger.ERROR_INT, logger, args, NO_EXCEPTION_NUMBER, null);
    }

    public void errorWithThrowable(Throwable t, Logger logger, Object... args) {
        log(LocationAwareLogger.ERROR_INT, logger, args, NO_EXCEPTION_NUMBER, t);
    }

    public void errorWithThrowable(Throwable t, long exceptionNumber, Logger logger, Object... args) {
        log(LocationAwareLogger.ERROR_INT, logger, args, exceptionNumber, t);
    }

    /**
     * The order of steps is fixed: the argument count is checked, then the trace is appended, then
     * the message is dispatched. Because of this order, an ID_20 warning always comes before the
     * message it concerns.
     */
    private void log(int logLevel, Logger logger, Object[] args, long exceptionNumber,
            @Nullable Throwable t) {

        // The check sees only the caller's arguments, before the trace is appended, so the
        // appendix placeholders never count as a mismatch.
        checkMessage(logger, args);
        // These start as the prefixed template and the caller's own array; they change only when a
        // throwable is given.
        String finalMessage = this.message;
        Object[] finalArgs = args;
        if (t != null) {
            String trace;
            // The portable form lists the root cause's frames first and joins them with '\n';
            // otherwise the full printStackTrace-style text of t is used.
            if (PORTABLE_STACKTRACE) {
                trace = StringUtils.join(ExceptionUtils.getRootCauseStackTrace(t), '\n');
            } else {
                trace = ExceptionUtils.getStackTrace(t);
            }

            // Any number of zero or more is included; only negative values, including the sentinel
            // -1, omit it.
            if (exceptionNumber > NO_EXCEPTION_NUMBER) {
                finalMessage = finalMessage + APPENDIX_EXCEPTION_WITH_NUMBER;
                // e.g. ID_3 with ("x", "m"), number 42 and t gives the template "...is
                // null.\nException number: {}\n{}" and the arguments ["x", "m", 42, trace].
                finalArgs = ArrayUtils.addAll(args, exceptionNumber, trace);
            } else {
                // One extra argument for the one extra placeholder of APPENDIX_EXCEPTION.
                finalMessage = finalMessage + APPENDIX_EXCEPTION;
                finalArgs = ArrayUtils.addAll(args, trace);
            }

        }

        // logLevel comes only from the four constants used by the public methods, so the default
        // branch is reached only if a new caller passes some other value.
        switch (logLevel) {
            case LocationAwareLogger.DEBUG_INT:
                // The throwable itself is never handed to the logger; only its text travels, as an
                // ordinary formatted argument.
                logger.debug(finalMessage, finalArgs);
                break;
            case LocationAwareLogger.INFO_INT:
                logger.info(finalMessage, finalArgs);
                break;
            case LocationAwareLogger.WARN_INT:
                logger.warn(finalMessage, finalArgs);
                break;
            case LocationAwareLogger.ERROR_INT:
                logger.error(finalMessage, finalArgs);
                break;
            // Fails fast instead of dropping the message silently.
            default:
                throw new IllegalArgumentException("Got unknown log level " + logLevel);
        }
    }
}
