/*
 * Computes hash signatures for a tree of ECompositeElement nodes and writes them onto every node
 * in place. The public method makes three depth-first passes, one each for with-size, no-size and
 * structure-only signatures, and then computes deep file counts. In each pass a node's string is
 * built from its sorted leaf entries. Each sorted composite child then adds '>' plus its
 * lower-cased name plus the child's already hashed signature plus '<', so children are hashed
 * before their parents. Directory counts are summed as the recursion returns and are stored on
 * each node.
 */
package com.garnorio.scan.siggen.impl;

import com.garnorio.core.exception.BlackDuckServerException;
import com.garnorio.scan.scanner.api.NodeType;
import com.garnorio.scan.siggen.api.SignatureType;
import com.garnorio.scan.siggen.entity.ECompositeElement;
import com.garnorio.scan.siggen.entity.ECompositeLeaf;
import com.garnorio.scan.siggen.entity.ECompositeNode;
import com.garnorio.scan.siggen.util.HashHelper;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.annotation.concurrent.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compute signatures for the provided ECompositeElement node and its entire set of descendants, setting the results
 * on the nodes. This implementation computes the signatures all at once, with each subcall contributing to the
 * computation.
 *
 * NB: The setSignatures method is not thread safe as it changes the state of the underlying entities.
 *
 */
@NotThreadSafe
public class SignatureComputerV3 implements ISignatureComputer {
    private static final HashHelper hashHelper = new HashHelper();
    private static final String emptyString = "";
    /**
     * Hashed once, so getHashString can return this stored value for empty input without hashing
     * again.
     */
    private static final String emptyStringHash = hashHelper.getHashString(emptyString);

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Compute signatures for the argument and all nodes below it. The signature of a node is computed from the
     * signatures of its children. This also computes the deep file count of the tree.
     *
     * NB: does not call HashHelper.getHashString on the individual file name strings
     *
     * @param node
     *            - the root node; it and all its descendants get computed signatures.
     */
    @Override
    public void setSignatures(final ECompositeElement node) {
        // Each pass also rewrites the shallow and deep directory counts, giving the same values
        // every time because the tree does not change between passes.
        setSignatures(node, SignatureType.WITH_SIZE, true);
        setSignatures(node, SignatureType.NO_SIZE, true);
        setSignatures(node, SignatureType.STRUCTURE_ONLY, true);
        node.calcDeepFileCount(true);
    }

    private List<Leaf> getLeaves(final ECompositeElement node) {
        final List<Leaf> retVal = Lists.newArrayList();
        for (final ECompositeLeaf cl : node.getLeafChildren()) {
            retVal.add(new Leaf(cl.getName(), cl.getSize()));
        }
        // Sorting by lower-cased name and then size makes the signature independent of the order
        // in which the entity returns its leaves.
        Collections.sort(retVal);
        return retVal;
    }

    private String doShallowSignature(final SignatureType sigType, final ECompositeElement node) {
        final StringBuilder sb = new StringBuilder();
        // Leaves "B.txt" (size 5) and "a.c" (size 3) give "@a.c:3@@b.txt:5@" for WITH_SIZE,
        // "@a.c@@b.txt@" for NO_SIZE, and "" for STRUCTURE_ONLY.
        for (final Leaf leaf : getLeaves(node)) {
            sb.append(leaf.getSignatureRep(sigType));
        }
        return sb.toString();
    }

    private SignatureData setSignatures(final ECompositeElement node, final SignatureType sigType, final boolean setValue) {
        int dirCountDeep = 0;
        int dirCountShallow = 0;
        final StringBuilder sb = new StringBuilder();
        // A copy is sorted, so the entity's own child collection keeps its order.
        final List<ECompositeElement> externalChildren = Lists.newArrayList(node.getCompositeChildren());
        Collections.sort(externalChildren, new NodeSorter());
        final String shalVal = doShallowSignature(sigType, node);
        sb.append(shalVal);
        for (final ECompositeElement ce : externalChildren) {
            sb.append('>');
            // Lower-casing makes directory names that differ only in case give the same signature.
            sb.append(ce.getName().toLowerCase(Locale.ENGLISH));
            final SignatureData sig = setSignatures(ce, sigType, setValue);
            // The child's contribution is its hash rather than its full text, so the parent string
            // grows by one hash per child.
            sb.append(sig.getValue());
            sb.append('<');
            dirCountDeep += sig.getDirCountDeep();
            dirCountShallow++;
        }
        if (setValue) {
            // The counts stored here exclude the node itself.
            setValues(node, sb.toString(), sigType, shalVal, dirCountShallow, dirCountDeep);
        }
        // A directory adds itself only to the count it returns to its parent, and the root is
        // never counted. For root>A>B, B stores 0 and returns 1, A stores 1 and returns 2, and the
        // root stores 2.
        if (NodeType.DIRECTORY.equals(node.getType()) && (node.getParentId() != null)) {
            dirCountDeep++;
        }
        // The hash of the full string is returned even for placeholder nodes, whose stored values
        // are blank.
        return new SignatureData(getHashString(sb.toString()), dirCountDeep);
    }

    private void setValues(final ECompositeElement node, final String value, final SignatureType sigType, final String shalVal, final int dirCountShallow,
            final int dirCountDeep) {
        // Placeholder nodes store empty strings instead of hashes, but their directory counts are
        // still set.
        final String valueToUse = NodeType.PLACEHOLDER.equals(node.getType()) ? emptyString : getHashString(value);
        final String shalValToUse = NodeType.PLACEHOLDER.equals(node.getType()) ? emptyString : getHashString(shalVal);
        node.setShallowDirectoryCount(dirCountShallow);
        node.setDeepDirectoryCount(dirCountDeep);
        if (SignatureType.WITH_SIZE.equals(sigType)) {
            node.setDeepWithSize(valueToUse);
            node.setShallowWithSize(shalValToUse);
            // The unhashed shallow string is stored next to its hash.
            node.setShallowWithSizeClear(shalVal);
        } else if (SignatureType.NO_SIZE.equals(sigType)) {
            node.setDeepNoSize(valueToUse);
            node.setShallowNoSize(shalValToUse);
            node.setShallowNoSizeClear(shalVal);
        } else if (SignatureType.STRUCTURE_ONLY.equals(sigType)) {
            // Only the deep value is stored, since the shallow leaf text is always empty for this
            // type.
            node.setStructureOnly(valueToUse);
        } else {
            // Any signature type other than the three handled ones fails here.
            throw new BlackDuckServerException("No such deep signature: " + sigType);
        }
    }

    private String getHashString(final String stringData) {
        logger.debug("getHashString()... stringData:'{}'", stringData);
        // An empty input, such as a node with no leaves or children in STRUCTURE_ONLY, gets the
        // hash computed once at class load.
        if (emptyString.equals(stringData)) {
            return emptyStringHash;
        } else {
            return hashHelper.getHashString(stringData);
        }
    }

    /** For sorting the composite children of an ECompositeNode */
    private static final class NodeSorter implements Comparator<ECompositeNode> {

        @Override
        public int compare(final ECompositeNode o1, final ECompositeNode o2) {
            // Children are ordered by case-insensitive name, and nodes with the same name are
            // ordered by size.
            final int bigComp = o1.getName().compareToIgnoreCase(o2.getName());
            if (bigComp == 0) {
                return Long.compare(o1.getSize(), o2.getSize());
            }
            return bigComp;
        }
    }

    /** Class for sorting leaves */
    private static final class Leaf implements Comparable<Leaf> {
        private final String name;
        private final long size;

        public Leaf(final String name, final long size) {
            super();
            // The name is lower-cased once here, which also makes getSignatureRep emit lower-case
            // names.
            this.name = name.toLowerCase(Locale.ENGLISH);
            this.size = size;
        }

        @Override
        public int compareTo(final Leaf o) {
            final int bigComp = getName().toLowerCase(Locale.ENGLISH).compareTo(o.getName().toLowerCase(Locale.ENGLISH));
            if (bigComp == 0) {
                return Long.compare(size, o.getSize());
            }
            return bigComp;
        }

        @Override
        public boolean equals(final Object o) {
            // Two leaves are equal when their lower-cased names and sizes match. hashCode uses the
            // name alone, which stays consistent with this.
            return (o == this) || (o instanceof Leaf && (compareTo((Leaf) o) == 0));
        }

        @Override
        public int hashCode() {
            return getName().hashCode();
        }

        public String getName() {
            return name;
        }

        public Long getSize() {
            return size;
        }

        public String getSignatureRep(final SignatureType sigType) {
            if (SignatureType.WITH_SIZE.equals(sigType)) {
                return '@' + name + ":" + size + '@';
            } else if (SignatureType.NO_SIZE.equals(sigType)) {
                return '@' + name + '@';
            }
            // Structure-only signatures take nothing from leaves, so they reflect only directory
            // names and nesting.
            return emptyString;
        }
    }

    /** Carry signature and deep count on a nested call */
    private static final class SignatureData {
        /**
         * The hash of the child's whole subtree string, which the parent appends to its own
         * string.
         */
        private final String value;
        private final int dirCountDeep;

        public SignatureData(final String value, final int dirCountDeep) {
            this.value = value;
            this.dirCountDeep = dirCountDeep;
        }

        public String getValue() {
            return value;
        }

        public int getDirCountDeep() {
            return dirCountDeep;
        }
    }
}
