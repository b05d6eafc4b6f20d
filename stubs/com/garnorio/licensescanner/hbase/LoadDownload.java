/*
 * Data loader for README runs (stands in for the unpacker that fills HBase): stores the files of one unpacked download
 * in the HBase tables that ScanCommon -d reads, laid out as HbConstants names them. Each file becomes a row of "files"
 * (key <download sha1>-<sha1 of its path>; i:sha1, 4:file_uri) and a row of "sha1_contents" (key: the file's sha1;
 * i:contents, i:basename, i:extn, 4:is_binary); missing tables are created. HBase is the one dld_scanner.properties
 * names. Arguments: <download sha1> <folder of the unpacked download>.
 */
package com.garnorio.licensescanner.hbase;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;

public class LoadDownload {

	private static final byte[] I = Bytes.toBytes(HbConstants.HB_COL_FAM_I);
	private static final byte[] V4 = Bytes.toBytes(HbConstants.HB_COL_FAM_UNPACKER_VER);

	public static void main(String[] args) throws Exception {
		String downloadSha1 = args[0];
		Path folder = Paths.get(args[1]);
		Properties props = new Properties();
		try (InputStream in = LoadDownload.class.getClassLoader().getResourceAsStream("dld_scanner.properties")) {
			props.load(in);
		}
		Configuration conf = HBaseConfiguration.create();
		conf.set("hbase.zookeeper.quorum", props.getProperty("hbase.zookeeper.quorum"));
		List<Path> files;
		try (Stream<Path> walk = Files.walk(folder)) {
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		try (Connection hbase = ConnectionFactory.createConnection(conf);
				Table filesTable = table(hbase, HbConstants.HBT_FILES_TABLE_NAME);
				Table contentsTable = table(hbase, HbConstants.HBT_SHA1_CONTENTS_TABLE_NAME)) {
			for (Path file : files) {
				byte[] contents = Files.readAllBytes(file);
				String fileSha1 = DigestUtils.sha1Hex(contents);
				String fileUri = FilenameUtils.separatorsToUnix(folder.relativize(file).toString());
				Put row = new Put(Bytes.toBytes(downloadSha1 + "-" + DigestUtils.sha1Hex(fileUri)));
				row.addColumn(I, Bytes.toBytes(HbConstants.HBT_FILES_COL_FILE_SHA1), Bytes.toBytes(fileSha1));
				row.addColumn(V4, Bytes.toBytes(HbConstants.HBT_FILES_COL_FILE_URI), Bytes.toBytes(fileUri));
				filesTable.put(row);
				Put content = new Put(Bytes.toBytes(fileSha1));
				content.addColumn(I, Bytes.toBytes(HbConstants.HBT_SHA1_CONTENTS_COL_CONTENTS), contents);
				content.addColumn(I, Bytes.toBytes(HbConstants.HBT_SHA1_CONTENTS_COL_BASENAME), Bytes.toBytes(FilenameUtils.getBaseName(fileUri)));
				content.addColumn(I, Bytes.toBytes(HbConstants.HBT_SHA1_CONTENTS_COL_EXTN), Bytes.toBytes(FilenameUtils.getExtension(fileUri)));
				// binary: holds a NUL byte
				content.addColumn(V4, Bytes.toBytes(HbConstants.HBT_SHA1_CONTENTS_COL_IS_BINARY), Bytes.toBytes(Bytes.indexOf(contents, (byte) 0) >= 0));
				contentsTable.put(content);
				System.out.println(fileUri + " -> " + fileSha1);
			}
		}
		System.out.println("Loaded " + files.size() + " files of download " + downloadSha1);
	}

	private static Table table(Connection hbase, String name) throws Exception {
		try (Admin admin = hbase.getAdmin()) {
			if (!admin.tableExists(TableName.valueOf(name))) {
				admin.createTable(TableDescriptorBuilder.newBuilder(TableName.valueOf(name))
						.setColumnFamily(ColumnFamilyDescriptorBuilder.of(HbConstants.HB_COL_FAM_I))
						.setColumnFamily(ColumnFamilyDescriptorBuilder.of(HbConstants.HB_COL_FAM_UNPACKER_VER)).build());
			}
		}
		return hbase.getTable(TableName.valueOf(name));
	}
}
