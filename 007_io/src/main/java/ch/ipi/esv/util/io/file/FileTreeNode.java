/*
 * Represents one node of a file tree: a File, its depth level, a parent link and a list of
 * children. Only same-package code can build a tree, through the package-private constructor and
 * addChild, which links each child to this node and keeps the children sorted. Equality and hash
 * code cover file and level only, so they never walk the tree links.
 */
package ch.ipi.esv.util.io.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class FileTreeNode implements Comparable<FileTreeNode> {

    private FileTreeNode parent;
    private File file;
    private int level;
    private List<FileTreeNode> children = new ArrayList<>();



    FileTreeNode(File file, int level) {
        Validate.notNull(file);
        this.file = file;
        this.level = level;
    }



    public File getFile() {
        return file;
    }

    public int getLevel() {
        return level;
    }

    public FileTreeNode getParent() {
        return parent;
    }

    public List<FileTreeNode> getChildren() {
        return children;
    }

    void addChild(FileTreeNode child) {
        child.parent = this;
        children.add(child);
        // Sorting after every insert keeps the children in File path order.
        Collections.sort(children);
    }


    @Override
    public String toString() {
        return file.getName();
    }

    private final static String[] FIELDS_TO_EXCLUDE = {"parent", "children"};
    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "EQ_UNUSUAL", justification = "This is ok, the EqualsBuilder is used.")
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj, FIELDS_TO_EXCLUDE);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this, FIELDS_TO_EXCLUDE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(FileTreeNode other) {
        // Orders by file path alone, so nodes at different levels can compare as 0 yet be unequal.
        return this.file.compareTo(other.getFile());
    }
}
