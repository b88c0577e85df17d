package ch.ipi.esv.util.global.buildinfo;

import com.google.common.collect.Maps;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to get general build information.
 */
@SuppressWarnings({ "UTILITY_CLASS" })
public class BuildInfo {

  /**
   * The Maven build UUID of the build.
   */
  public static final  String UUID                    = "Build-UUID";

  /**
   * The branch from where the build is created.
   */
  public static final  String BRANCH                  = "Build-Branch";

  /**
   * The host on which the build has been made.
   */
  public static final  String HOST                    = "Build-Host";

  /**
   * The build time in millis since 1970
   */
  public static final  String TIME_MILLIS             = "Build-Time";

  /**
   * The parsed build time (build at time in the manifest).
   */
  public static final  String BUILD_TIME_MILLIS_PARSED = "Build-Time-Parsed";

  /**
   * The formatted timestamp of the build time.
   */
  public static final  String TIMESTAMP               = "Build-Timestamp";

  /**
   * The version of the build.
   */
  public static final  String VERSION                 = "Implementation-Version";

  /**
   * The system property naming a manifest file to read instead of the class's own.
   */
  public static final String MANIFEST_FILE = "manifest.file";

  // Manifest attributes copied by getInfo; Build-Time-Parsed is left out because getInfo derives
  // it rather than reading it.
  private static final String[] KEYS                   = new String[] {
      UUID,
      BRANCH,
      HOST,
      TIME_MILLIS,
      TIMESTAMP,
      VERSION
  };

  private static final String WEB_INF_CLASSES = "/WEB-INF/classes";

  private static final Logger LOG = LoggerFactory.getLogger(BuildInfo.class);

  /**
   * This is a utility class so instantiation is not intended.
   */
  private BuildInfo() {
    super();
  }

  /**
   * It may not be possible to get the Manifest under all conditions.
   *
   * @param clazz the class to get the manifest from.
   * @return the Manifest if it can be found, null if not found.
   */
  @CheckForNull
  public static Manifest getManifest(Class<?> clazz) {
    Validate.notNull(clazz, "Class must not be null");

    // Exceptions from findManifest, such as a missing override file, are caught below too; a null
    // stream is allowed here and is simply not closed.
    try (InputStream manifestSource = findManifest(clazz)) {
      return manifestSource == null ? null : new Manifest(manifestSource);
    } catch (IOException e) {
      // Read or parse failures are reported as "no manifest" rather than thrown.
      LOG.debug("could not get manifest", e);
      return null;
    }
  }

  @CheckForNull
  private static InputStream findManifest(Class<?> clazz) throws IOException {
    // The system property wins over the class location on every call, whatever class is passed in.
    if (System.getProperty(MANIFEST_FILE) != null) {
      return new FileInputStream(System.getProperty(MANIFEST_FILE));
    }

    // e.g. com.example.Foo becomes "/com/example/Foo.class"; the leading slash makes the lookup
    // absolute instead of relative to the class's package.
    String pathOfClass = "/" + clazz.getName().replace('.', '/') + ".class";
    URL classURL = clazz.getResource(pathOfClass);
    if (classURL == null) {
      return null;
    }
    String classURLString = classURL.toString();
    // The root can only be found by cutting off this exact suffix.
    if (!classURLString.endsWith(pathOfClass)) {
      return null;
    }
    String manifestPath;
    // Only archive-style URLs are handled; a class loaded from a plain directory (a file: URL)
    // yields no manifest.
    if (!classURLString.startsWith("jar:")
        && !classURLString.startsWith("bundleresource:")
        && !classURLString.startsWith("vfszip:")
        && !classURLString.startsWith("vfs:")
    ) {
      return null;
    }
    // e.g. "jar:file:/lib/x.jar!/com/example/Foo.class" becomes "jar:file:/lib/x.jar!", giving
    // "jar:file:/lib/x.jar!/META-INF/MANIFEST.MF" below.
    manifestPath = classURLString.substring(0, classURLString.length() - pathOfClass.length());

    // inside WEB-INF/classes, step out to application root for META-INF/MANIFEST.MF
    if (manifestPath.replace('\\', '/').endsWith(WEB_INF_CLASSES)) {
      // Backslashes are normalised only for the test; cutting by length still works since the
      // replacement keeps the length. e.g. "vfs:/app.war/WEB-INF/classes" becomes "vfs:/app.war".
      manifestPath = manifestPath.substring(0, manifestPath.length() - WEB_INF_CLASSES.length());
    }
    return new URL(manifestPath + "/META-INF/MANIFEST.MF").openStream();
  }

  /**
   * It may not be possible to get the Manifest under all conditions.
   *
   * @param clazz the class to load the manifest from
   * @return the Manifest attributes found, the main section only. An empty map
   * will be returned if no Manifest (or no MainAttributes) have been found.
   */
  @Nonnull
  public static Map<String, String> getManifestMainAttributes(Class<?> clazz) {
    Manifest manifest = getManifest(clazz);
    if (manifest == null) {
      LOG.debug("Got no Manifest for {}", clazz);
      return Collections.emptyMap();
    }

    Attributes mainAttributes = manifest.getMainAttributes();
    Map<String, String> attributes = Maps.newLinkedHashMap();
    for (Map.Entry<Object, Object> entry : mainAttributes.entrySet()) {
      // Keys are Attributes.Name objects; String.valueOf yields the header name text.
      attributes.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
    }
    return attributes;
  }

  /**
   * It may not be possible to get the info under all conditions.
   *
   * @param clazz the class to identify the location of the meta-inf/Manifest.MF
   * @return the build info (UUID, branch and host). Only present information
   *         will be returned.
   */
  @Nonnull
  public static Map<String, String> getInfo(Class<?> clazz) {
    Map<String, String> atts = getManifestMainAttributes(clazz);

    // No manifest and an empty main section both end here, without a parsed time.
    if (atts.isEmpty()) {
      return atts;
    }

    // Room for every key plus the derived Build-Time-Parsed entry.
    Map<String, String> info = Maps.newHashMapWithExpectedSize(1 + KEYS.length);
    for (String key : KEYS) {
      String value = atts.get(key);
      // Empty values are dropped, so getters return null for them just as for absent ones.
      if (StringUtils.isNotEmpty(value)) {
        info.put(key, value);
      }
    }
    // parse the build date time to be on a sane format
    Date parsedBuildTime = parseBuildTime(info);
    if (parsedBuildTime != null) {
      // ISO 8601 date-time with zone offset.
      info.put(BUILD_TIME_MILLIS_PARSED, DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT.format(parsedBuildTime));
    }

    return info;
  }

  /**
   * Returns the build host on which the build was made.
   *
   * @param clazz the class to identify the location of the meta-inf/Manifest.MF
   * @return name of the build host or null if not present.
   */
  @CheckForNull
  public static String getHost(Class<?> clazz) {
    // Each getter reads and parses the manifest again; nothing is cached.
    return getInfo(clazz).get(HOST);
  }

  /**
   * The Maven build UUID of the build.
   * @param clazz the class to identify the location of the meta-inf/Manifest.MF
   * @return the UUID of the build.
   */
  @CheckForNull
  public static String getUUID(Class<?> clazz) {
    return getInfo(clazz).get(UUID);
  }

  /**
   * The branch from where the build is created.
   * @param clazz the class to identify the location of the meta-inf/Manifest.MF
   * @return the branch from where the build is created.
   */
  @CheckForNull
  public static String getBranch(Class<?> clazz) {
    return getInfo(clazz).get(BRANCH);
  }

  /**
   * Returns the date and time in which the application was built, read from
   * the build time in the manifest.
   *
   * @param clazz the class to identify the location of the meta-inf/Manifest.MF
   * @return the date and time this artifact was built. If no such info
   *         was found null is returned.
   */
  @CheckForNull
  public static Date getBuildDate(Class<?> clazz) {
    return parseBuildTime(getInfo(clazz));
  }

  /**
   * Get the formatted timestamp of the build time.
   * @param clazz the class to identify the location of the meta-inf/Manifest.MF
   * @return the formatted timestamp of the build time
   */
  @CheckForNull
  public static String getFormattedBuildDate(Class<?> clazz) {
    return getInfo(clazz).get(TIMESTAMP);
  }

  // The value is epoch milliseconds, e.g. "1000" is one second after the epoch; absent gives null.
  private static Date parseBuildTime(Map<String, String> info) {
    String dateString = info.get(TIME_MILLIS);
    if (dateString == null) {
      return null;
    }

    return new Date(Long.parseLong(dateString));
  }

  /**
   * Parses the artifact's Apache Maven compliant version string into a {@link Version} object
   * for comparison.
   *
   * @param clazz the class to identify the location of the meta-inf/Manifest.MF
   * @return the Apache Maven compliant version of the build as a {@link Version} object.
   *         Null if no such info was found.
   */
  @CheckForNull
  public static Version getVersion(Class<?> clazz) {
    String versionString = getInfo(clazz).get(VERSION);

    if (versionString == null) {
      return null;
    }

    // Throws IllegalArgumentException for versions not in x.y.z or x-y-z form, e.g. "1.0" or
    // "1.0.0-RC1".
    return new Version(versionString);
  }
}
