/*
 * Walks the entries of a zip archive and copies each file into the target Tin. unzip starts the
 * walk through the inherited walkZIP, and the per-file callback writes one copy, replacing any
 * existing content at the Tin path. That Tin path is the prefix followed by the entry path with
 * its root removed.
 */
package ch.ipi.esv.util.io.tin;

import ch.ipi.esv.util.io.visitor.AbstractFileVisitor;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.annotation.Nonnull;

/**
 * Copies archive content (e.g. a zip file) into a {@link Tin} with an optional filename prefix.
 * 
 */
public class CopyToTin extends AbstractFileVisitor {


	private final Tin target;
	private final String prefix;

	public CopyToTin(final Tin target, final String prefix) {
		this.target = target;
		this.prefix = prefix;
	}

	public Tin getTarget() {
		return target;
	}

	public String getPrefix() {
		return prefix;
	}

	public @Nonnull Tin unzip(final Path zip) throws IOException {
		walkZIP(zip);
		return target;
	}

	@Override
	protected FileVisitResult doVisitFile(final Path file) throws IOException {
		copy(path(file), file);
		return FileVisitResult.CONTINUE;
	}

	private String path(final Path p) {
		Path r = p.getRoot();
		// Removing the root turns an absolute entry path into a relative one, so prefix "lib/" and
		// entry "/a/b.txt" give "lib/a/b.txt"; a path without a root is used as is.
		return prefix + (r == null ? p.toString() : r.relativize(p).toString());
	}

	private void copy(final String tinPath, final Path data) throws IOException {
		// REPLACE_EXISTING lets the copy overwrite whatever already exists at the path returned by
		// createFile.
		Files.copy(data, this.target.createFile(tinPath), StandardCopyOption.REPLACE_EXISTING);
	}

}
