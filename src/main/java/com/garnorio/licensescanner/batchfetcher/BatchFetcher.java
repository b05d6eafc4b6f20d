/*
 * Reads batches of file rows from the sources database through a MyBatis session opened when the
 * Settings constructor runs. setPartition must be called with a Job before getBatch, which throws
 * otherwise. close releases the session.
 */
package com.garnorio.licensescanner.batchfetcher;

import com.garnorio.licensescanner.beans.pojo.BatchSettings;
import com.garnorio.licensescanner.beans.pojo.Job;
import com.garnorio.licensescanner.conf.Settings;
import com.garnorio.licensescanner.filefeeder.FileHelper;
import com.garnorio.licensescanner.util.DBUtils;

import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchFetcher {

	private Logger log = LoggerFactory
			.getLogger(getClass());
	
	private SqlSession sqlSession;
	private String partition;

	/**
	 * Leaves sqlSession null; only the Settings constructor opens one, so getBatch and close need
	 * it.
	 */
	public BatchFetcher() {
		
	}
	
	public BatchFetcher(Settings settings) {
		sqlSession = initFetchMap(settings);
		log.info("Created {} instance", getClass().getSimpleName());
	}
	
	public SqlSession initFetchMap(Settings settings) {
		SqlSession sqlMapSession = DBUtils.initSQLMap(settings.getSourcesDBHost(), 
				settings.getSourcesDBPort(), 
				settings.getSourcesDBName(), 
				settings.getSourcesDBUsername(), 
				settings.getSourcesDBPassword(), 
				settings.getDaemonSqlMapConfigFile());
		// Labels the connection with the class and current thread name, e.g.
		// lscand/BatchFetcher/main.
		DBUtils.setApplicationNameOnConnection(sqlMapSession, 
				"lscand/" + getClass().getSimpleName() + "/" + Thread.currentThread().getName());
		return sqlMapSession;
	}
	
	public List<FileHelper> getBatch(BatchSettings qp) {
		if (partition == null) throw new RuntimeException("partition was null, but is supposed to be set");
		List<FileHelper> fileHelpers = null;
		try {
			fileHelpers = sqlSession.selectList("LicenseDB.selectFileContentRange", qp);
			// Rolls back right after reading, so no transaction stays open between batches.
			sqlSession.rollback(true);
		} catch (Exception e) {
			log.error("This is not good: ",e);
			// If rollbackAndReThrow returns without throwing, fileHelpers stays null and null is
			// returned.
			DBUtils.rollbackAndReThrow(e, sqlSession);
		}
		return fileHelpers;
	}
	
	public void close() {
		sqlSession.close();
	}
	
	public String getPartition() {
		return partition;
	}

	public void setPartition(Job job) {
		partition = job.getTableName();
		log.info("{} instance will now work on partition {}", getClass().getSimpleName(), partition);
	}
	
}
