package com.garnorio.scan.siggen.entity;

import com.garnorio.core.jpa.impl.PersistenceUnitManagedClass;
import com.garnorio.scan.scanner.api.NodeType;
import com.google.common.base.Objects;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * ECompositeLeaf is the Entity of a leaf node in a signature tree; it is always of type FILE.
 */

@PersistenceUnitManagedClass(persistenceUnitName = "BDSHub")
@Entity
@Table(name = "SCAN_COMPOSITE_LEAF")
public class ECompositeLeaf extends ECompositeNode {

    /**
     * The type is fixed to FILE in both constructors, so a leaf never needs a caller to set it.
     */
    public ECompositeLeaf() {
        setType(NodeType.FILE);
    }

    public ECompositeLeaf(String pPath, String pName) {
        super(pPath, pName);
        setType(NodeType.FILE);

    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return toString(Objects.toStringHelper(this).omitNullValues());
    }

    /**
     * A leaf has no children, so both deep counts are always zero regardless of its own type.
     */
    @Override
    public int getDeepFileCount() {
        return 0;
    }

    @Override
    public int getDeepDirectoryCount() {
        return 0;
    }
}
