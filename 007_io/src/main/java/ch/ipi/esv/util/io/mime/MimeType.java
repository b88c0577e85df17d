/*
 * Maps a fixed set of file kinds to Guava media types and file extensions, and finds a constant
 * from a MIME string or from a file name's extension. Each constructor fills the constant's
 * extension list and its i18n key. The path lookup scans the constants in declaration order, so
 * the first constant that lists a matching extension wins.
 */
package ch.ipi.esv.util.io.mime;

import ch.ipi.esv.util.global.i18n.Internationalized;
import ch.ipi.esv.util.type.enums.CharSequenceEnum;
import ch.ipi.esv.util.type.enums.EnumHelper;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.net.MediaType;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.annotation.CheckForNull;

import lombok.val;

import org.apache.commons.lang3.StringUtils;

public enum MimeType implements CharSequenceEnum<String>, Internationalized {

	/**
	 * The first listed extension is the primary one returned by getFileExtension, so JPEG yields
	 * "jpg"; constants with no extensions, such as BMP, get their lowercased name ("bmp").
	 */
	JPEG(MediaType.JPEG, "jpg", "jpeg")
	, BMP(MediaType.BMP)
	, GIF(MediaType.GIF)
	, PNG(MediaType.PNG)
	, TIFF(MediaType.TIFF, "tif", "tiff")

	, ZIP(MediaType.ZIP)
	, JAR(MediaType.create(MediaType.ANY_APPLICATION_TYPE.type(), "java-archive"))
	, WAR(MediaType.create(MediaType.ANY_APPLICATION_TYPE.type(), "war"))
	, EAR(MediaType.create(MediaType.ANY_APPLICATION_TYPE.type(), "ear"))

	, JAVA(MediaType.parse("text/x-java-source"))
	, CLASS(MediaType.parse("application/java"))
	, SQL(MediaType.parse("application/sql"))
	, XML(MediaType.XML_UTF_8)
	, DTD(MediaType.parse("application/xml-dtd"))
	, XML_SCHEMA(MediaType.XML_UTF_8, "xsd")
	, RELAX_NG(MediaType.parse("application/relax-ng-compact-syntax"), "rng")
	, JSON(MediaType.JSON_UTF_8)
	, HTML(MediaType.HTML_UTF_8, "html", "htm")
	, CSS(MediaType.CSS_UTF_8)
	, TXT(MediaType.PLAIN_TEXT_UTF_8)

	, PDF(MediaType.PDF)

	, WORD(MediaType.MICROSOFT_WORD, "docx", "doc")
	, EXCEL(MediaType.MICROSOFT_EXCEL, "xlsx", "xls")
	, POWERPOINT(MediaType.MICROSOFT_POWERPOINT, "pptx", "ppt")
	, EMAIL(MediaType.parse("application/vnd.ms-outlook"),"msg")

	, UNKNOWN(MediaType.OCTET_STREAM, "*");

	public static final String I18N_KEY = "ipi.domain.mime.type";
	/**
	 * Prepends a dot, for example "jpg" becomes ".jpg".
	 */
	public static final Function<String, String> ADD_DOT = input -> new StringBuilder(".").append(input).toString();

	/**
	 * Stripped by getValue, so HTML_UTF_8, whose string form is "text/html; charset=utf-8", is
	 * reported as "text/html".
	 */
	private static final String UTF8_SUFFIX = "; charset=utf-8";

	private MediaType mediaType;
	/**
	 * Stays this mutable list only when no extensions are passed; otherwise the constructor
	 * replaces it with the fixed-size list from Arrays.asList.
	 */
	private List<String> fileExtensions = Lists.newArrayList();

	private String i18nKey;

	MimeType(final MediaType mediaType, final String... fileExtensions) {

		val lowerCaseName = name().toLowerCase(Locale.ENGLISH);

		this.mediaType = mediaType;
		// An empty varargs array means the lowercased constant name becomes the single extension,
		// so every list holds at least one entry and getFileExtension never hits an empty list.
		if (fileExtensions.length == 0) {
			this.fileExtensions.add(lowerCaseName);
		} else {
			this.fileExtensions = Arrays.asList(fileExtensions);
		}

		// For example JPEG gets "ipi.domain.mime.type.jpeg".
		this.i18nKey = I18N_KEY + "." + lowerCaseName;
	}

	@Override
	public String getValue() {
		return StringUtils.removeEnd(mediaType.toString(), UTF8_SUFFIX);
	}

	public String getSubtype() {
		return mediaType.subtype();
	}

	public String getFileExtension() {
		// Safe to index 0 because the constructor always stores at least one extension.
		return fileExtensions.get(0);
	}

	public String getFileExtensionWithDot() {
		return ADD_DOT.apply(getFileExtension());
	}

	public List<String> getFileExtensions() {
		// Returns the internal list itself, not a copy.
		return fileExtensions;
	}

	public List<String> getFileExtensionsWithDot() {
		// Lists.transform gives a lazy view, so the dot is added each time an element is read.
		return Lists.transform(fileExtensions, ADD_DOT);
	}

	@Override
	public MimeType valueToEnum(final String value) {
		// A null value maps to null without calling the lookup.
		return value == null ? null : toEnum(value);
	}

	@CheckForNull
	public static MimeType toEnum(final String mimeType) {
		return EnumHelper.valueToEnum(MimeType.class, mimeType);
	}

	@CheckForNull
	public static MimeType toEnum(final File file) {
		return toEnum(file.toPath());
	}

	@CheckForNull
	public static MimeType toEnum(final Path path) {

		val filenamePath = path.getFileName();

		// getFileName is null for a path with no name elements, such as a bare root.
		if (filenamePath == null) {
			return null;
		}

		val filename = filenamePath.toString();

		// No dot gives an empty string and thus null; "photo.JPG" yields "JPG", which matches JPEG
		// because of the case-insensitive compare; "a.tar.gz" yields "gz", which no constant
		// lists, so the result is null.
		val fileExtension = StringUtils.substringAfterLast(filename, ".");

		if (StringUtils.isEmpty(fileExtension)) {
			return null;
		}

		for (val mimeType : MimeType.values()) {
			for (val extension : mimeType.fileExtensions) {
				if (extension.equalsIgnoreCase(fileExtension)) {
					return mimeType;
				}
			}
		}

		return null;
	}

	public boolean isImage() {
		return isTopLevelMediaType(MediaType.ANY_IMAGE_TYPE);
	}

	public boolean isText() {
		return isTopLevelMediaType(MediaType.ANY_TEXT_TYPE);
	}

	public boolean isAudio() {
		return isTopLevelMediaType(MediaType.ANY_AUDIO_TYPE);
	}

	public boolean isVideo() {
		return isTopLevelMediaType(MediaType.ANY_VIDEO_TYPE);
	}

	public boolean isApplication() {
		return isTopLevelMediaType(MediaType.ANY_APPLICATION_TYPE);
	}

	private boolean isTopLevelMediaType(final MediaType anyMediaType) {
		return mediaType.is(anyMediaType);
	}

	public String getI18NKey() {
		return i18nKey;
	}

}
