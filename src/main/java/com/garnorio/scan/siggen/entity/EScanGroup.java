/*
 * Entity for a scan group, identified by base directory and host name, optionally tied to a code
 * location id and pointing at its current scan. currentScanId is the writable column, while
 * currentScan is a read-only many-to-one over the same column. Setting the id therefore does not
 * replace a currentScan object that is already loaded. Instances are built from the ScanGroup API
 * type through the constructor or valueOf, and convert maps them back.
 */
package com.garnorio.scan.siggen.entity;

import com.garnorio.core.annotation.DoNotUse;
import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.jpa.entity.EEntity;
import com.garnorio.core.jpa.impl.PersistenceUnitManagedClass;
import com.garnorio.core.util.ConvertibleBean;
import com.garnorio.core.validation.db.annotation.DbConstraint;
import com.garnorio.core.validation.db.annotation.DbConstraintType;
import com.garnorio.scan.siggen.api.ScanGroup;
import com.google.common.base.Objects;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

@PersistenceUnitManagedClass(persistenceUnitName = "BDSHub")
@Entity
@Table(name = "SCAN_SCANGROUP")
@DbConstraint(type = DbConstraintType.UNIQUE, constraintName = "scan_scangroup_unique_group", errorCode = "{scan.processor.constraint_violation.scan_scangroup_unique_group}")
public class EScanGroup extends EEntity<ScanGroup> implements ConvertibleBean<ScanGroup> {

    @Column(name = "base_dir", nullable = false)
    private String baseDir;

    @Column(name = "host_name", nullable = false)
    private String hostName;

    @Column(name = "code_location_id", nullable = true)
    @Type(type = "uuid-custom")
    private UUID codeLocationId;

    /**
     * The current scan is optional. This field is the only mapping that writes current_scan_id.
     */
    @Column(name = "current_scan_id", nullable = true)
    @Type(type = "uuid-custom")
    @DbConstraint(type = DbConstraintType.FOREIGN_KEY, constraintName = "scan_processor_scangroup_scan_id_fk", errorCode = "{scan.processor.validation.scangroup_scan_id_error}")
    private UUID currentScanId;

    /**
     * Read-only view of the scan named by currentScanId; JPA fills it when the entity is loaded.
     */
    @ManyToOne
    @JoinColumn(name = "current_scan_id", insertable = false, updatable = false)
    private EScan currentScan;

    @DoNotUse("required for JPA")
    public EScanGroup() {
        this(UUID.randomUUID());
    }

    public EScanGroup(@NotNull ScanGroup group) {
        this(group.getId());
        this.baseDir = group.getBaseDir();
        // Only the entity id of the code location key is kept, and a null key yields a null id.
        // The key's type is dropped at this point.
        EntityKey ek = group.getCodeLocationKey();
        this.codeLocationId = ek != null ? ek.getEntityId() : null;
        this.currentScanId = group.getCurrentScanId();
        this.hostName = group.getHostName();
    }

    public EScanGroup(UUID id) {
        super(id);
    }

    public String getBaseDir() {
        return baseDir;
    }

    public void setBaseDir(String baseDir) {
        this.baseDir = baseDir;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public UUID getCodeLocationId() {
        return codeLocationId;
    }

    public void setCodeLocationId(UUID codeLocationId) {
        this.codeLocationId = codeLocationId;
    }

    public UUID getCurrentScanId() {
        return currentScanId;
    }

    public void setCurrentScanId(UUID currentScanId) {
        this.currentScanId = currentScanId;
    }

    public EScan getCurrentScan() {
        return currentScan;
    }

    @Override
    public ScanGroup convert() {
        ScanGroup sg = new ScanGroup();
        sg.setId(getId());
        sg.setBaseDir(getBaseDir());
        sg.setHostName(getHostName());
        // The key's type is restored as the fixed "CL". For example, a group stored with code
        // location id X converts back to the key "CL"/X, whatever type the original key had.
        sg.setCodeLocationKey(EntityKey.entityKey("CL", getCodeLocationId()));
        sg.setCurrentScanId(getCurrentScanId());
        return sg;
    }

    public static EScanGroup valueOf(ScanGroup group) {
        // Null-safe factory: a null group gives null instead of a NullPointerException in the
        // constructor.
        return group == null ? null : new EScanGroup(group);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return Objects
                .toStringHelper(this)
                .add("entityId", getId())
                .add("entityType", getEntityType())
                .add("hostName", getHostName())
                .add("codeLocationId", getCodeLocationId())
                .add("currentScanId", getCurrentScanId())
                .add("baseDir", getBaseDir())
                .toString();
    }

    /**
     * Fixed entity type code, used only by toString here.
     */
    public String getEntityType() {
        return "SG";
    }
}
