package ch.ipi.esv.util.io.visitor;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.WillNotClose;

/**
 * An abstract {@link java.nio.file.FileVisitor FileVisitor} implementation
 * of the visitor pattern to walk a directory hierarchy. This class provides 
 * a default implementation of all required methods, so that only the actual {@link 
 * #doVisitFile(java.nio.file.Path) doVisitFile()} implementation needs to be 
 * implemented. It also automatically continues on failed file visits, but this 
 * can be switched off, which will cause to rethrow those exceptions.
 * <p>
 * Additionally, this can take care of filtering the tree by setting a file
 * include predicate. All paths rejected by this predicate will avoid the call to {@link 
 * #doVisitFile(java.nio.file.Path) doVisitFile()}; rejected directories are skipped.
 * <p>
 * As specified by the {@link java.nio.file.FileVisitor FileVisitor} interface,
 * this class is not thread-safe.
 * 
 */
public abstract class AbstractFileVisitor implements FileVisitor<Path> {

	/** Flag to indicate whether the exceptions should be ignored. */
	private boolean continueOnFailure;
	/** The predicate to filter out certain files. */
	private Predicate<? super Path> include;
	
	
	/**
	 * Constructs a new file visitor, that ignores any exceptions and does not
	 * filter any files.
	 */
	protected AbstractFileVisitor() {
		// Defaults: failed visits are skipped and every path is included.
		this(true, Predicates.<Path>alwaysTrue());
	}
	
	/**
	 * Constructs a new file visitor.
	 * 
	 * @param continueOnFailure	If <code>true</code>, any exceptions in the visit of 
	 * 							files will be ignored.
	 * @param include	The predicate selecting the paths to visit.
	 */
	protected AbstractFileVisitor(boolean continueOnFailure, Predicate<? super Path> include) {
		this.continueOnFailure = continueOnFailure;
		// The predicate must not be null; include() calls it on every directory and file visited.
		this.include = include;
	}
	
	/**
	 * Checks whether this visitor continues on exceptions.
	 * 
	 * @return	<code>true</code> iff this visitor will ignore (visitor) exceptions.
	 */
	public boolean isContinueOnFailure() {
		return continueOnFailure;
	}
	
	/**
	 * Sets whether this visitor should continue on exceptions.
	 * 
	 * @param continueOnFailure	If <code>true</code>, any exceptions in the visit 
	 * 							of files will be ignored.
	 */
	public void setContinueOnFailure(boolean continueOnFailure) {
		this.continueOnFailure = continueOnFailure;
	}
	
	public Predicate<? super Path> getIncludeCriteria() {
		return include;
	}
	
	public void setIncludeCriteria(Predicate<? super Path> include) {
		this.include = include;
	}
	
	protected boolean include(Path p) {
		return include.apply(p);
	}
	
	@Override
	public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
		// A rejected directory drops its whole subtree, so no file below it is ever tested.
		// Files.walkFileTree then never calls postVisitDirectory for that directory.
		return include(dir) ? FileVisitResult.CONTINUE : FileVisitResult.SKIP_SUBTREE;
	}
	
	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
		// Excluded files are passed over with CONTINUE, which never stops the walk.
		return include(file) ? doVisitFile(file) : FileVisitResult.CONTINUE;
	}
	
	/**
	 * Template method for the actual file visiting, triggered by a call to 
	 * {@link #visitFile(java.nio.file.Path, java.nio.file.attribute.BasicFileAttributes) 
	 * visitFile()}, if the income file passed the include filter. This 
	 * method by default just continues the traversal without doing anything.
	 * 
	 * @param file	The file to visit.
	 * 
	 * @return	Always {@link java.nio.file.FileVisitResult#CONTINUE FileVisitResult.CONTINUE}. 
	 * @throws IOException	If the actual operation fails. 
	 */
	protected FileVisitResult doVisitFile(Path file) throws IOException {
		return FileVisitResult.CONTINUE;
	}
	
	@Override
	public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
		// This is reached when a file's attributes cannot be read or a directory cannot be opened.
		// Rethrowing aborts Files.walkFileTree, and the exception surfaces from the walk call.
		if(continueOnFailure) {
			return FileVisitResult.CONTINUE;
		} else {
			throw exc;
		}
	}
	
	@Override
	public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
		// exc is ignored whatever continueOnFailure is set to, so an error raised while iterating
		// a directory does not end the walk.
		return FileVisitResult.CONTINUE;
	}
	
	
	/**
	 * Recursively walks all root directories of a filesystem. This conveniently wraps
	 * {@link Files#walkFileTree(java.nio.file.Path, java.nio.file.FileVisitor) 
	 * Files.walkFileTree(...)}.
	 * 
	 * @param fs	The filesystem to walk.
	 * @throws IOException	If walking any of the roots fails.
	 * 
	 * @see Files#walkFileTree(java.nio.file.Path, java.nio.file.FileVisitor) 
	 */
	public void walkRoots(@WillNotClose FileSystem fs) throws IOException {
		// Roots are walked one after another with this same instance. An exception from one root
		// leaves the remaining roots unwalked.
		for(Path root : fs.getRootDirectories()) {
			Files.walkFileTree(root, this);
		}
	}
	
	/**
	 * Builds a new ZIP filesystem and walks through it.
	 * 
	 * @param zip	The path to the ZIP file.
	 * 
	 * @throws IOException	If the ZIP filesystem cannot be opened or closed, or 
	 * 						walking it fails.
	 */
	public void walkZIP(Path zip) throws IOException {
		// The ZIP filesystem is closed even if the walk throws. Paths from it must not be used
		// after this returns.
		try(FileSystem fs = openZIP(zip)) {
			walkRoots(fs);
		}
	}
	
	/**
	 * Creates a new filesystem for a ZIP file.
	 * 
	 * @param zip	The path to the ZIP file.
	 * @return	The newly built filesystem.
	 */
	@Nonnull
	private static FileSystem openZIP(Path zip) throws IOException {
		Map<String, Object> env = Maps.newHashMap();
		// The "jar:" scheme selects the JDK ZIP filesystem provider. With an empty env no "create"
		// option is passed, so the ZIP file must already exist. A filesystem already open for the
		// same URI makes this throw FileSystemAlreadyExistsException.
		return FileSystems.newFileSystem(URI.create("jar:" + zip.toUri().toString()), env);
	}
}
