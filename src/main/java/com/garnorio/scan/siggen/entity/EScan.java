/*
 * Entity for one scan run, storing its source type and id, host, base directory, scanner and
 * signature versions, timings, status and the creating user. Both constructors stamp scanTime with
 * the current time and set the status to RUNNING. The JPA callbacks then fill scanTime on first
 * persist if it is still below 1, and stamp timeLastModified on every update. complete and error
 * switch the status to COMPLETE or ERROR. convert builds the Scan API object, turning unset times
 * into nulls and attaching an owner token only when the source pair forms a valid token.
 */
package com.garnorio.scan.siggen.entity;

import com.garnorio.core.jpa.entity.EEntity;
import com.garnorio.core.jpa.impl.PersistenceUnitManagedClass;
import com.garnorio.core.util.ConvertibleBean;
import com.telnovia.blackduck.common.api.Version;
import com.garnorio.scan.scanner.api.OwnerEntityKeyToken;
import com.garnorio.scan.scanner.api.Scan;
import com.garnorio.scan.siggen.api.Status;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@PersistenceUnitManagedClass(persistenceUnitName = "BDSHub")
@Entity
@Table(name = "SCAN_SCAN")
public class EScan extends EEntity<Scan> implements ConvertibleBean<Scan> {

    @Column(name = "scan_source_type", nullable = false)
    private String scanSourceType;
    @Column(name = "scan_source_id", nullable = false)
    private String scanSourceId;

    @Column(name = "host_name")
    private String hostName;

    private String baseDir;

    private long scanTime;

    @Column(name = "scanner_version")
    private String scannerVersion;

    @Column(name = "signature_version")
    private String signatureVersion;

    private long timeLastModified;

    /**
     * Both constructors overwrite this default with RUNNING.
     */
    private Status status = Status.UNSTARTED;

    @Column(name = "status_message")
    private String statusMessage;

    private long timeToScanMs;

    private long timeToPersistMs;

    @Column(name = "created_by_user_id", nullable = false)
    @Type(type = "uuid-custom")
    private UUID createdByUserId;

    /**
     * This is the inverse side of EScanGroup.currentScanId, so adding groups to this list does not
     * change their current_scan_id column. The collection loads lazily, and it starts as an empty
     * list so it is never null on a new object.
     */
    @OneToMany(mappedBy = "currentScanId", targetEntity = EScanGroup.class, fetch = FetchType.LAZY)
    private List<EScanGroup> currentScanGroupList = Lists.newArrayList();

    /**
     * Generates a random id. When JPA builds an instance for a loaded row through this
     * constructor, the stored column values replace the generated id, time and status.
     */
    public EScan() {
        this(UUID.randomUUID());
    }

    public EScan(UUID id) {
        super(id);
        scanTime = System.currentTimeMillis();
        status = Status.RUNNING;
    }

    public String getBaseDir() {
        return baseDir;
    }

    public void setBaseDir(String baseDir) {
        this.baseDir = baseDir;
    }

    @PrePersist
    protected void onCreate() {
        // A value below 1 counts as unset. Since the constructors already set the current time,
        // this fires only if setScanTime stored 0 or a negative value before persisting.
        if (getScanTime() < 1) {
            setScanTime(System.currentTimeMillis());
        }
    }

    public long getScanTime() {
        return scanTime;
    }

    public void setScanTime(long scanTime) {
        this.scanTime = scanTime;
    }

    public long getTimeLastModified() {
        return timeLastModified;
    }

    public void setTimeLastModified(long timeLastModified) {
        this.timeLastModified = timeLastModified;
    }

    @PreUpdate
    protected void onUpdate() {
        // Runs on each update flush, so the value reflects the last database update, not the last
        // change in memory. It stays 0 until the first update, and convert maps 0 to a null
        // lastModifiedOn.
        setTimeLastModified(System.currentTimeMillis());
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public long getTimeToScanMs() {
        return timeToScanMs;
    }

    public void setTimeToScanMs(long timeToScanMs) {
        this.timeToScanMs = timeToScanMs;
    }

    public long getTimeToPersistMs() {
        return timeToPersistMs;
    }

    public void setTimeToPersistMs(long timeToPersistMs) {
        this.timeToPersistMs = timeToPersistMs;
    }

    public void complete() {
        setStatus(Status.COMPLETE);
    }

    public void error() {
        setStatus(Status.ERROR);
    }

    public String getScanSourceId() {
        return scanSourceId;
    }

    public void setScanSourceId(String scanSourceId) {
        this.scanSourceId = scanSourceId;
    }

    public String getScanSourceType() {
        return scanSourceType;
    }

    public void setScanSourceType(String scanSourceType) {
        this.scanSourceType = scanSourceType;
    }

    @Override
    public Scan convert() {
        Scan scan = new Scan();
        scan.setId(getId());
        scan.setBaseDir(getBaseDir());
        scan.setCreatedOn(toDateTime(getScanTime()));
        scan.setLastModifiedOn(toDateTime(getTimeLastModified()));
        scan.setHostName(getHostName());
        // Zero is reported as null, so an unrecorded duration and a measured duration of 0 ms look
        // the same to callers.
        scan.setTimeToScan(getTimeToScanMs() == 0 ? null : getTimeToScanMs());
        scan.setScannerVersion(Version.valueOf(getScannerVersion()));
        scan.setSignatureVersion(Version.valueOf(getSignatureVersion()));
        scan.setCreatedByUserId(getCreatedByUserId());
        scan.setStatus(getStatus());
        scan.setStatusMessage(getStatusMessage());

        // The token is built from the source type and id. When valid() is false, the Scan keeps
        // whatever owner token it had by default.
        OwnerEntityKeyToken token = new OwnerEntityKeyToken(getScanSourceType(), getScanSourceId());
        if (token.valid()) {
            scan.setOwnerEntityKeyToken(token.getToken());
        }
        return scan;
    }

    private DateTime toDateTime(long l) {
        // Values below 1 mean "not set". For example, 0 gives null, while 1 gives a DateTime one
        // millisecond after the epoch in the JVM default time zone.
        return l < 1 ? null : new DateTime(new Date(l));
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
                .add("hostName", hostName)
                .add("scanSourceType", scanSourceType)
                .add("scanSourceId", scanSourceId)
                .add("scannerVersion", scannerVersion)
                .add("signatureVersion", signatureVersion)
                .add("scanTime", scanTime)
                .add("status", status)
                .add("createdByUserId", createdByUserId)
                .toString();
    }

    /**
     * Fixed entity type code, used only by toString here.
     */
    public String getEntityType() {
        return "SN";
    }

    public String getScannerVersion() {
        return scannerVersion;
    }

    public void setScannerVersion(String scannerVersion) {
        this.scannerVersion = scannerVersion;
    }

    public String getSignatureVersion() {
        return signatureVersion;
    }

    public void setSignatureVersion(String signatureVersion) {
        this.signatureVersion = signatureVersion;
    }

    public void setCreatedByUserId(UUID createdByUserId) {
        this.createdByUserId = createdByUserId;
    }

    public UUID getCreatedByUserId() {
        return createdByUserId;
    }

    /**
     * @return the current scan group list
     */
    public List<EScanGroup> getCurrentScanGroupList() {
        return currentScanGroupList;
    }

    /**
     * @param currentScanGroupList
     *            the current scan group list to set; must not be null
     */
    public void setCurrentScanGroupList(List<EScanGroup> currentScanGroupList) {
        // Rejecting null keeps the guarantee that getCurrentScanGroupList never returns null.
        Preconditions.checkArgument(currentScanGroupList != null, "Current scan group list must be initialized.");
        this.currentScanGroupList = currentScanGroupList;
    }
}
