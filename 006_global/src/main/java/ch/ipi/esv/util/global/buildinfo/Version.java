package ch.ipi.esv.util.global.buildinfo;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * The Version class represents a version of an artifact.
 *
 * <p>
 * The version consists of a major, minor and a bugfix number. If it has
 * not been released yet, it is a SNAPSHOT version.
 * </p>
 */
public class Version implements Serializable, Comparable<Version> {

  /** The suffix marking a snapshot version. */
  public static final String SNAPSHOT = "SNAPSHOT";

  public static final String VERSION_DOT_PATTERN = "(\\d+)\\.(\\d+)\\.(\\d+)(\\-SNAPSHOT)?";
  public static final String VERSION_DASH_PATTERN = "(\\d+)\\-(\\d+)\\-(\\d+)(\\-SNAPSHOT)?";

  /////////////////////////////////////////////////////////////////////////////
  // Constants...
  /////////////////////////////////////////////////////////////////////////////

  private static final long serialVersionUID = 1857583620L;

  private static final MessageFormat VERSION_FORMAT = new MessageFormat("{0,number,#}.{1,number,#}.{2,number,#}");

  private static final int NUMERIC_MAXIMUM = Integer.MAX_VALUE;

  private static final int GROUP_1 = 1;

  private static final int GROUP_2 = 2;

  private static final int GROUP_3 = 3;

  private static final int GROUP_4 = 4;

  /////////////////////////////////////////////////////////////////////////////
  // Fields...
  /////////////////////////////////////////////////////////////////////////////

  /** <code>int</code> - major/minor/build - This fields contains the major version. */
  private int major;

  /** <code>int</code> - major/minor/build - This fields contains the minor version. */
  private int minor;

  /** <code>int</code> - major/minor/build - The fields contains the bugfix version. */
  private int bugfix;

  private boolean snapshot = false;

  /////////////////////////////////////////////////////////////////////////////
  // Constructors...
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Default constructor for a version object.
   *
   * <p>
   * Used by the other constructors.
   * </p>
   */
  private Version() {
    super();
  }

  /**
   * Constructor for a version object with via a Version String.
   * @param version Version String defined following the maven convention (e.g. 1.0.11-SNAPSHOT).
   */
  public Version(String version) {
    this();
    if (StringUtils.isEmpty(version)) {
      throw new IllegalArgumentException("No version specified");
    }

    Matcher dotMatcher = Pattern.compile(Version.VERSION_DOT_PATTERN).matcher(version);
    Matcher dashMatcher = Pattern.compile(Version.VERSION_DASH_PATTERN).matcher(version);
    if (dotMatcher.matches()) {
      initializeVersion(dotMatcher);
    } else if (dashMatcher.matches()){
      initializeVersion(dashMatcher);
    } else {
      throw new IllegalArgumentException("Invalid version String " + version);
    }
  }

  /**
   * Constructor for a version object.
   *
   * <p>
   * The constructor creates a non <i>SNAPSHOT</i> version.
   * </p>
   *
   * @param major										The major version of the version as an integer.
   * @param minor  									The minor version of the version as an integer.
   * @param bugfix      						The build version of the version as an integer.
   * @throws IllegalArgumentException												The argument could not be interpreted.
   */
  public Version(int major, int minor, int bugfix) {
    this(major, minor, bugfix, false);
  }

  /**
   * Constructor for a version object.
   *
   * @param major										The major version of the version as an integer.
   * @param minor  									The minor version of the version as an integer.
   * @param bugfix      						The build version of the version as an integer.
   * @param snapshot                true if this is a SNAPSHOT version
   * @throws IllegalArgumentException												The argument could not be interpreted.
   */
  public Version(int major, int minor, int bugfix, boolean snapshot) {
    this();
    initializeVersion(major, minor, bugfix, snapshot);
  }

  /////////////////////////////////////////////////////////////////////////////
  // Initialization...
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Initializes this instance of {@link Version} via a {@link Matcher}
   * applied to a regular expression that describes a dot or dash separated
   * version number.
   *
   * @param matcher Matcher instance.
   * @throws IllegalArgumentException												An invalid combination
   *																								of values has been detected.
   */
  private void initializeVersion(Matcher matcher) {
    String snapshotSuffix = matcher.group(GROUP_4);
    boolean theSnapshot = StringUtils.isNotEmpty(snapshotSuffix);

    initializeVersion(Integer.parseInt(matcher.group(GROUP_1)),
                      Integer.parseInt(matcher.group(GROUP_2)),
                      Integer.parseInt(matcher.group(GROUP_3)),
                      theSnapshot);
  }

  /**
   * @param theMajor            - the major version
   * @param theMinor            - the minor version
   * @param theBugfix           - the build version
   * @param theSnapshot         - true if this is a SNAPSHOT version
   * @throws IllegalArgumentException	- On invalid combination of values.
   */
  private void initializeVersion(int theMajor, int theMinor, int theBugfix, boolean theSnapshot) {
    Validate.inclusiveBetween(1, NUMERIC_MAXIMUM, theMajor);
    Validate.inclusiveBetween(0, NUMERIC_MAXIMUM, theMinor);
    Validate.inclusiveBetween(0, NUMERIC_MAXIMUM, theBugfix);

    //copy the validated fields
    major = theMajor;
    minor = theMinor;
    bugfix = theBugfix;
    snapshot = theSnapshot;
  }

  /////////////////////////////////////////////////////////////////////////////
  // Version information...
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Get the major version.
   * @return The major version as an integer.
   */
  public int getMajor() {
    return major;
  }

  /**
   * Get the minor version.
   * @return The minor version as an integer.
   */
  public int getMinor() {
    return minor;
  }

  /**
   * Get the build version.
   * @return The build version as an integer.
   */
  public int getBugfix() {
    return bugfix;
  }


  /**
   * Is this a snapshot version.
   * @return true if this is a SNAPSHOT version.
   */
  public boolean isSnapshot() {
    return snapshot;
  }

  /////////////////////////////////////////////////////////////////////////////
  // Reflecting methods...
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Returns the version as a string.
   *
   * @return String representation of the object.
   */
  @Override
  public String toString() {

    String version = VERSION_FORMAT.format(new Object[] { major, minor, bugfix });
    if (snapshot) {
      version += "-" + SNAPSHOT;
    }
    return version;
  }

  /**
   * Compare to objects of type <tt>Version</tt> for object equality. Uses the <tt>
   * EqualsBuilder</tt> from the Commons Library.
   *
   * @param object
   *            The object to compare to.
   *
   * @return whether the objects are equal.
   */
  @Override
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "EQ_UNUSUAL", justification = "This is ok, the EqualsBuilder is used.")
  public boolean equals(Object object) {
    return EqualsBuilder.reflectionEquals(this, object);
  }

  /**
   * Creates a hashCode for this object. Uses the <tt>HashCodeBuilder</tt> from the
   * Commons Library.
   *
   * @return An integer value for the object.
   */
  @Override
  public int hashCode() {

    return HashCodeBuilder.reflectionHashCode(this);
  }

  /////////////////////////////////////////////////////////////////////////////
  // Comparison...
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Apache Maven version comparison comparison.
   *
   * <p>
   * If the argument represents an older version, the result will be
   * positive, if it represents the same version it will be 0 and if
   * the argument represents a newer version it will be negative.
   * </p>
   *
   * @param other other version to compare
   * @return -1 if the other version is bigger than this one,
   *          1 if it is smaller and 0 otherwise.
   */
  @Override
  public int compareTo(Version other) {
    if (this.equals(other)) {
      return 0;
    }

    if (this.major != other.major) {
      return compare(this.major, other.major);
    } else if (this.minor != other.minor) {
      return compare(this.minor, other.minor);
    } else if (this.bugfix != other.bugfix) {
      return compare(this.bugfix, other.bugfix);
    } else if (isSnapshot() && other.isSnapshot()) {
      return 0;
    } else if (isSnapshot() && !other.isSnapshot()) {
      return -1;
    } else {
      return 1;
    }
  }

  private int compare(int int1, int int2) {

    // Use the Java 7 method to avoid overflowing ints...
    return Integer.compare(int1, int2);
  }
}
