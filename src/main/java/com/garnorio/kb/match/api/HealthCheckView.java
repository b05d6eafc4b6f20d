/*
 * Health report for the service, holding database summary fields and service-health fields.
 * Jackson fills it through the annotated constructor, and every field is public and can also be
 * changed through setters. Two JSON names differ from the field names: "app_name" fills app and
 * "_meta" fills metaData.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;

public class HealthCheckView {
    // DB Summary information
    public boolean isPostgresqlHealthy;
    
    public String instance;
    public String version;
    public String schema;
    public String app;

    // Service Health information
    public DateTime lastCheckedDate;
    public MetaDataView metaData;
    public boolean isHealthy;

    /**
     * Primitive booleans default to false when their JSON keys are absent, while missing strings,
     * the date and the meta view stay null.
     */
    @JsonCreator
    public HealthCheckView(@JsonProperty("isPostgresqlHealthy") boolean isPostgresqlHealthy,
        @JsonProperty("instance") String instance,
        @JsonProperty("version") String version,
        @JsonProperty("schema") String schema,
        @JsonProperty("app_name") String app,
        @JsonProperty("lastCheckedDate") DateTime lastCheckedDate,
        @JsonProperty("_meta") MetaDataView metaData,
        @JsonProperty("isHealthy") boolean isHealthy) {
    	this.isPostgresqlHealthy = isPostgresqlHealthy;
    	this.instance = instance;
    	this.version = version;
    	this.schema = schema;
    	this.app = app;
        this.lastCheckedDate = lastCheckedDate;
        this.metaData = metaData;
        this.isHealthy = isHealthy;
    }

    public boolean getIsPostgresqlHealthy() {
        return isPostgresqlHealthy;
    }

    public DateTime getLastCheckedDate() {
        return lastCheckedDate;
    }

    public boolean getIsHealthy() {
        return getIsPostgresqlHealthy();
    }

    /**
     * Annotated so that serialization writes this value under "_meta", the same key the
     * constructor reads.
     */
    @JsonProperty("_meta")
    public MetaDataView getMetaData() {
        return metaData;
    }

    public String getInstance() {
    	return instance;
    }
    
    public String getVersion() {
    	return version;
    }
    
    public void setPostgresqlHealthy(boolean isPostgresqlHealthy) {
        this.isPostgresqlHealthy = isPostgresqlHealthy;
    }

    public void setInstance(String instance) {
    	this.instance = instance;
    }
    
    public void setVersion(String version) {
    	this.version = version;
    }
    
    public void setSchema(String schema) {
    	this.schema = schema;
    }
    
    public void setApp(String app) {
    	this.app = app;
    }

    public void setLastCheckedDate(DateTime lastCheckedDate) {
        this.lastCheckedDate = lastCheckedDate;
    }

    public void setMetaData(MetaDataView metaData) {
        this.metaData = metaData;
    }

    public void setHealthy(boolean isHealthy) {
        this.isHealthy = isHealthy;
    }

    public String getSchema() {
		return schema;
	}

	public String getApp() {
		return app;
	}
}
