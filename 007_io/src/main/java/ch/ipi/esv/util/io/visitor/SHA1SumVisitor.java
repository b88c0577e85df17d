package ch.ipi.esv.util.io.visitor;

import ch.ipi.esv.util.io.PathByteSource;
import ch.ipi.esv.util.type.collection.IPILists;
import ch.ipi.esv.util.type.tuple.Tuple2;
import ch.ipi.esv.util.type.tuple.Tuples;

import com.google.common.base.Predicate;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteSource;
import com.google.common.io.CharSource;
import com.google.common.io.LineProcessor;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A file visitor that builds the contents of a SHA1SUM text file. This 
 * concretely is a file containing the SHA1 digest checksum of each file and its 
 * path relative to the root. The output is generated using an {@link Appendable}, 
 * which is basically everything that Java {@link java.io} has to offer. This kind
 * of file can then be used for example by unix sha1sum programs to check the file
 * integrity.
 * <p>
 * This class is not thread safe.
 * 
 * @param <A>	The concrete Appendable type.
 * 
 */
public class SHA1SumVisitor<A extends Appendable> extends AbstractFileVisitor {

	/** The appendable receiving the copied data. */
	private final A target;
	/** The prefix to strip off the paths. */
	@CheckForNull
	private Path stripPrefix;
	
	
	/**
	 * Creates a new SHA1SUM visitor.
	 * 
	 * @param target	The target {@link Appendable} for the generated checksum file.
	 */
	protected SHA1SumVisitor(A target) {
		// Uses the no-argument super constructor, so failures are skipped and every file is
		// included.
		this.target = target;
	}
	
	/**
	 * Creates a new SHA1SUM visitor.
	 * 
	 * @param target	The target {@link Appendable} for the generated checksum file.
	 * @param continueOnFailure	Whether this visitor should continue on exceptions.
	 * @param include	The file filter predicate.
	 */
	protected SHA1SumVisitor(A target, boolean continueOnFailure, Predicate<? super Path> include) {
		super(continueOnFailure, include);
		this.target = target;
	}
	

	/**
	 * Creates a new SHA1SUM visitor.
	 * 
	 * @param target	The target {@link Appendable} for the generated checksum file.
	 * 
	 * @return	A new instance.
	 */
	@Nonnull
	public static <T extends Appendable> SHA1SumVisitor<T> create(T target) {
		// Only the defaults are offered here; the other constructor is reachable from subclasses.
		return new SHA1SumVisitor<>(target);
	}
	
	/**
	 * Parses an existing set of text records to extract the tuples of 
	 * checksum ⟶ path entries.
	 * 
	 * @param checksums	The input character source.
	 * @return	The list of parsed tuples — may be empty, if no lines match the 
	 * 			format.
	 * @throws IOException	If reading any line fails.
	 */
	@Nonnull
	public static List<Tuple2<String, String>> parse(CharSource checksums) throws IOException {
		// A fresh Parser is used per call, so results from earlier calls never mix in. Lines that
		// do not match are dropped without error.
		return checksums.readLines(new Parser());
	}
	
	/**
	 * Gets a reference to the specified target in this visitor. The reference 
	 * returned is not a copy and may be used to directly access the contents.
	 * 
	 * @return	The target.
	 */
	@Nonnull
	public A getTarget() {
		return target;
	}
	
	/**
	 * Gets a reference to the user-specified path prefix to strip off generated 
	 * paths, if set.
	 * 
	 * @return	The path to remove from the visited paths. If not set, any 
	 * 			{@linkplain Path#getRoot() root} will get removed.
	 */
	@CheckForNull
	public Path getStripPrefix() {
		return stripPrefix;
	}
	
	/**
	 * Sets a reference to a path prefix to strip off generated paths. The path prefix
	 * need not match exactly any absolute path prefix but will be used to {@linkplain 
	 * Path#relativize(Path) relativize} them anyway.
	 * 
	 * @param stripPrefix	The path prefix to set, may be <code>null</code>.
	 */
	public void setStripPrefix(@Nullable Path stripPrefix) {
		this.stripPrefix = stripPrefix;
	}
	
	/**
	 * Looks up a suitable path prefix for relativization of absolute paths.
	 * 
	 * @param file	The file to search for.
	 * @return	The root directory, <code>null</code>, or the user-specified stripping 
	 * 			path prefix.
	 */
	private Path findBase(Path file) {
		// With no prefix set, the root is stripped. A relative path has a null root and is then
		// written unchanged.
		return stripPrefix == null ? file.getRoot() : stripPrefix;
	}
	
	/**
	 * Determines the path of the input file to write it as the second part of an SHA1SUM 
	 * entry.
	 * 
	 * @param p	The income file.
	 * @return	The path to write, using <code>/</code> as separator.
	 */
	private String determinePath(Path p) {
		Path b = findBase(p);
		// relativize also accepts prefixes that are not ancestors. For example, prefix /a/b and
		// file /a/c/x give "../c/x". Under root "C:\", "C:\data\x.txt" becomes "data\x.txt".
		String result = b == null ? p.toString() : b.relativize(p).toString();
		String sep = p.getFileSystem().getSeparator();
		// Entries always use '/'; for example, "data\x.txt" is written as "data/x.txt".
		return "/".equals(sep) ? result : result.replace(sep, "/");
	}
	
	@Override
	protected FileVisitResult doVisitFile(Path file) throws IOException {
		add(file);
		return FileVisitResult.CONTINUE;
	}
	
	/**
	 * Adds a line consisting of a hash ⟶ path tuple to the SHA1SUM file. The 
	 * path will be made relative properly and then added as second part of the 
	 * line.
	 * 
	 * @param data	The data to generate the checksum — must not be <code>null</code>.
	 * @return	Always this visitor instance, to allow chaining.
	 * @throws IOException	If an error occurs.
	 */
	@Nonnull
	public SHA1SumVisitor<A> add(Path data) throws IOException {
		// Both arguments are evaluated before appendLine runs, so a failure reading the file
		// leaves no partial line in the target.
		appendLine(determineChecksum(PathByteSource.wrap(data)), determinePath(data));
		return this;
	}
	
	/**
	 * Adds a line consisting of a hash ⟶ path tuple to the SHA1SUM file. The 
	 * data given will be used as it is and no path transformation will occur.
	 * 
	 * @param path	The path to use as second part of the line.
	 * @param data	The data to generate the checksum — must not be <code>null</code>.
	 * @return	Always this visitor instance, to allow chaining.
	 * @throws IOException	If an error occurs.
	 */
	@Nonnull
	public SHA1SumVisitor<A> add(String path, ByteSource data) throws IOException {
		appendLine(determineChecksum(data), path);
		return this;
	}
	
	/**
	 * Adds all byte resources from a source map with keys specifying the paths to
	 * add. The SHA1 checksum is generated from the {@link Map map} values using
	 * {@link #add(java.lang.String, ByteSource)}. Entries are added in the {@link 
	 * Map#entrySet() entrySet} iteration order.
	 * 
	 * @param entries	The sources to hash — may be empty but not <code>null</code>.
	 * @return	Always this visitor instance, to allow chaining.
	 * @throws IOException	If the actual operation fails.
	 */
	@Nonnull
	public SHA1SumVisitor<A> addAll(Map<String, ByteSource> entries) throws IOException {
		for (Map.Entry<String, ByteSource> entry : entries.entrySet()) {
			// Entries are not deduplicated against lines added earlier; the same path can appear
			// twice.
			add(entry.getKey(), entry.getValue());
		}
		return this;
	}
	
	/**
	 * Determines the SHA1 {@linkplain #appendLine(java.lang.String, java.lang.String) 
	 * hash string} from the {@link ByteSource ByteSource's} contents.
	 * 
	 * @param data	The data to get the checksum for.
	 * @return	The checksum.
	 */
	private String determineChecksum(ByteSource data) throws IOException {
		// Guava renders the 160-bit SHA-1 as 40 lowercase hex characters, which is exactly what
		// Parser.FORMAT requires.
		return data.hash(Hashing.sha1()).toString();
	}
	
	/**
	 * Appends a line from a SHA1 ⟶ path entry to the specified target of this visitor.
	 * 
	 * @param hash	The SHA1 hash string.
	 * @param path	The path to put after the hash, separated by <em>space</em>, <em>asterisk</em>.
	 * @throws IOException	If an error occurs.
	 */
	private void appendLine(String hash, String path) throws IOException {
		target.append(hash);
		target.append(' ');
		target.append('*'); // denotes binary mode
		target.append(path);
		// The line ends with '\n' on every platform, never the system line separator.
		target.append('\n');
	}
	
	
	public static class Parser implements LineProcessor<List<Tuple2<String, String>>> {
		
		/**
		 * The whole line must match: 40 hex digits of either case, one space, then any single mode
		 * character (such as '*' or a space). The rest of the line is the path. For example, "<40
		 * hex> *dir/a.txt" yields the path "dir/a.txt".
		 */
		private static final Pattern FORMAT = Pattern.compile("(?<hash>\\p{XDigit}{40}) .(?<path>.*)");
		
		/**
		 * Collects matches across all lines; each Parser instance is meant for a single read.
		 */
		private final IPILists.SafeListBuilder<Tuple2<String, String>> result = IPILists.safeList();
		
		@Override
		public boolean processLine(String line) {
			Matcher m = FORMAT.matcher(line);
			if(m.matches()) {
				result.add(Tuples.pair(m.group("hash"), m.group("path")));
			}
			// Always true, so reading never stops early on a non-matching line.
			return true;
		}
		
		@Override
		public List<Tuple2<String, String>> getResult() {
			return result.build();
		}
	}
}
