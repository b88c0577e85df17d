package ch.ipi.esv.util.io.file;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.Nullable;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a tree representation of the file structure.
 */
public class FileTree {
	private static final Logger LOG = LoggerFactory.getLogger(FileTree.class);

	/**
	 * A null filter accepts everything.
	 */
	private IOFileFilter fileFilter;
	private IOFileFilter directoryFilter;

	private File directory;
	private FileTreeNode root;
	private String treeString;

	public FileTree(File directory) {
		this(directory, null);
	}

	public FileTree(File directory, @Nullable IOFileFilter fileFilter) {
		this(directory, fileFilter, null);
	}

	public FileTree(File directory, @Nullable IOFileFilter fileFilter, @Nullable IOFileFilter directoryFilter) {
		Validate.notNull(directory);
		// Both checks throw IllegalArgumentException.
		Validate.isTrue(directory.isDirectory(), "Checking that " + directory + " is a directory");
		Validate.isTrue(directory.canRead(), "Checking that " + directory + " can be read");

		this.directory = directory;
		this.fileFilter = fileFilter;
		this.directoryFilter = directoryFilter;

		// The tree is built eagerly. Calling createFileTree again re-reads the directory.
		createFileTree();
	}

	public void createFileTree() {
		SimpleDirectoryWalker treeWalker = new SimpleDirectoryWalker(directory, this.fileFilter, this.directoryFilter);

		root = treeWalker.start();

		// reset
		treeString = null;
	}

	public FileTreeNode getRoot() {
		return root;
	}

	@Override
	public String toString() {
		// The result is cached until createFileTree clears it.
		if (treeString == null) {
			StringBuilder tree = new StringBuilder();
			appendNode(tree, root);
			treeString = tree.toString();
		}
		return treeString;
	}

	private void appendNode(StringBuilder tree, FileTreeNode node) {
		// Two spaces per depth level; the root is at depth 0.
		tree.append(StringUtils.repeat("  ", node.getLevel()));
		tree.append(node);
		tree.append("\n");
		// Only directories have their children listed.
		if (node.getFile().isDirectory()) {
			appendNodes(tree, node.getChildren());
		}
	}

	private void appendNodes(StringBuilder tree, List<FileTreeNode> nodes) {
		for (FileTreeNode node : nodes) {
			appendNode(tree, node);
		}
	}

	private static class SimpleDirectoryWalker extends DirectoryWalker<FileTreeNode> {
		private File rootDirectory;
		private FileTreeNode rootNode;

		private FileTreeNode currentParentNode;
		private Map<File, FileTreeNode> parents;

		public SimpleDirectoryWalker(File directory, IOFileFilter fileFilter, IOFileFilter directoryFilter) {
			// A depth limit of -1 means no limit.
			super(directoryFilter, fileFilter, -1);
			rootDirectory = directory;
		}

		public FileTreeNode start() {
			try {
				// This set has to be of type TreeSet, as the processing of the files is done
				// by storing them in the correct tree structure. To do this, we need the
				// parent files and directories BEFORE the child files and directories, therefore
				// we have to be sure that the files are sorted in the right order
				Set<FileTreeNode> fileNodes = new TreeSet<FileTreeNode>();

				// First we walk through the directory and get all the nodes
				walk(rootDirectory, fileNodes);

				parents = new TreeMap<File, FileTreeNode>();

				// the fileNodes are sorted, so e.g. the directory 'src' will be created before the file 'src/readme.txt'

				for (FileTreeNode fileNode : fileNodes) {
					File file = fileNode.getFile();

					if (file.equals(rootDirectory)) {
						rootNode = fileNode;
						currentParentNode = rootNode;
						parents.put(file, rootNode);
					} else {
						File parentFile = file.getParentFile();

						// Revisiting a parent's sibling requires looking the parent up again,
						// since currentParentNode only follows the last directory seen.
						if (!parentFile.equals(currentParentNode.getFile())) {
							// The parent of the current node is not equal to the current parent node, so we have to set the right parent node
							currentParentNode = parents.get(parentFile);
						}

						currentParentNode.addChild(fileNode);
						if (file.isDirectory()) {
							currentParentNode = fileNode;
							// The first node stored for a directory is kept.
							if (!parents.containsKey(file)) {
								parents.put(file, fileNode);
							}
						}
					}
				}

				return rootNode;
			} catch (IOException e) {
				// The IOException from the walk is rethrown unchecked.
				throw new RuntimeException("Can't walk " + rootDirectory, e);
			}
		}

		@Override
		public void handleDirectoryStart(File directory, int depth, Collection<FileTreeNode> results) {
			LOG.debug("Handling directory {}", directory);
			// The depth here becomes the node level used for indentation in toString.
			results.add(new FileTreeNode(directory, depth));
		}

		@Override
		public void handleFile(File file, int depth, Collection<FileTreeNode> results) {
			LOG.debug("Handling file {}", file);
			results.add(new FileTreeNode(file, depth));
		}

	}
}
