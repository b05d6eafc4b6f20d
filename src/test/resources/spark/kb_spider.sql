-- Sample KB rows for the Spark jobs (database postgres.db.kb.spider = kb_spider). Four projects:
-- 1001 npm package (MIT), 1002 CentOS package (BSD-3-Clause), 1003 Go module (MIT),
-- 1004 RHEL package (ISC, license set lists ISC and MIT). Partition columns are bigint.
create schema license;
create schema api;
create schema kb_analytics;
create schema discovery;
create schema analyst;
create schema temp;
create schema hadoop;

create table forge_type (forge_type_id integer primary key, uuid uuid, name text, solr_field_prefix text,
  is_distribution boolean, send_to_hbase boolean, has_logo boolean, id_separator text, is_package_manager boolean);
insert into forge_type values
  (34, '34000000-0000-4000-8000-000000000034', 'npmjs', 'npmjs', false, true, true, '/', true),
  (40, '40000000-0000-4000-8000-000000000040', 'golang', 'golang', false, true, true, ':', true),
  (148, '14800000-0000-4000-8000-000000000148', 'centos', 'centos', true, true, true, '/', false),
  (153, '15300000-0000-4000-8000-000000000153', 'redhat', 'redhat', true, true, true, '/', false);

create table project (project_id bigint primary key, uuid uuid, state_code integer, priority integer,
  reg_date timestamp, name text, description text, created timestamp, updated timestamp,
  rank double precision, flags integer, last_suite_id bigint);
insert into project values
  (1001, 'b0000000-0000-4000-8000-000000001001', 1002, 1, '2016-01-01', 'left-pad-lite', 'pads strings', '2016-01-01', '2020-01-01', 9.5, 0, 1),
  (1002, 'b0000000-0000-4000-8000-000000001002', 1002, 1, '2015-01-01', 'bsd-tools', 'BSD tools', '2015-01-01', '2020-01-01', 7.25, 0, 1),
  (1003, 'b0000000-0000-4000-8000-000000001003', 1002, 2, '2018-01-01', 'gohttp', 'HTTP for Go', '2018-01-01', '2020-01-01', 3.0, 0, 1),
  (1004, 'b0000000-0000-4000-8000-000000001004', 1002, 2, '2017-01-01', 'rhel-util', 'RHEL utility', '2017-01-01', '2020-01-01', 5.5, 0, 1);

create table kb_release (kb_release_id bigint primary key, uuid uuid, project_id bigint, state_code integer,
  created timestamp, updated timestamp, version text, date timestamp, notes text, site_id integer, license_set_id bigint);
insert into kb_release values
  (2001, 'a0000000-0000-4000-8000-000000002001', 1001, 1002, '2016-02-01', '2020-01-01', '1.0.0', '2016-02-01', null, 1, 3001),
  (2002, 'a0000000-0000-4000-8000-000000002002', 1002, 1002, '2015-02-01', '2020-01-01', '1.2', '2015-02-01', null, 1, 3002),
  (2003, 'a0000000-0000-4000-8000-000000002003', 1003, 1002, '2018-02-01', '2020-01-01', '1.0.0', '2018-02-01', null, 1, 3003),
  (2004, 'a0000000-0000-4000-8000-000000002004', 1004, 1002, '2017-02-01', '2020-01-01', '2.0', '2017-02-01', null, 1, 3004);

create table channel (channel_id bigint primary key, uuid uuid, project_id bigint, name text, description text,
  state_code integer, created timestamp, updated timestamp, forge_type_id integer, forge_id text,
  rank double precision, is_commercial boolean);
insert into channel values
  (4001, 'f0000000-0000-4000-8000-000000004001', 1001, 'left-pad-lite', null, 1002, '2016-01-01', '2020-01-01', 34, 'left-pad-lite', 9.5, false),
  (4002, 'f0000000-0000-4000-8000-000000004002', 1002, 'bsd-tools', null, 1002, '2015-01-01', '2020-01-01', 148, 'bsd-tools', 7.25, false),
  (4003, 'f0000000-0000-4000-8000-000000004003', 1003, 'gohttp', null, 1002, '2018-01-01', '2020-01-01', 40, 'github.com/acme/gohttp', 3.0, false),
  (4004, 'f0000000-0000-4000-8000-000000004004', 1004, 'rhel-util', null, 1002, '2017-01-01', '2020-01-01', 153, 'rhel-util', 5.5, true);

create table channel_release (channel_release_id bigint primary key, uuid uuid, channel_id bigint, kb_release_id bigint,
  project_id bigint, type text, state_code integer, created timestamp, updated timestamp, version text, date timestamp,
  site_id integer, spider_name text, forge_type_id integer, forge_id text, channel_scm_id bigint, license_set_id bigint,
  unique_license_ids bigint[]);
insert into channel_release values
  (5001, 'c0000000-0000-4000-8000-000000005001', 4001, 2001, 1001, 'release', 1002, '2016-02-01', '2020-01-01', '1.0.0', '2016-02-01', 1, 'npm', 34, 'left-pad-lite@1.0.0', null, 3001, '{30}'),
  (5002, 'c0000000-0000-4000-8000-000000005002', 4002, 2002, 1002, 'release', 1002, '2015-02-01', '2020-01-01', '1.2-1.el7', '2015-02-01', 1, 'centos', 148, 'bsd-tools-1.2-1.el7', null, 3002, '{4}'),
  (5003, 'c0000000-0000-4000-8000-000000005003', 4003, 2003, 1003, 'release', 1002, '2018-02-01', '2020-01-01', 'v1.0.0', '2018-02-01', 1, 'golang', 40, 'github.com/acme/gohttp@v1.0.0', null, 3003, '{30}'),
  (5004, 'c0000000-0000-4000-8000-000000005004', 4004, 2004, 1004, 'release', 1002, '2017-02-01', '2020-01-01', '2.0-1.el8', '2017-02-01', 1, 'redhat', 153, 'rhel-util-2.0-1.el8', null, 3004, '{137}');

create table download_release (download_id bigint, channel_release_id bigint, uuid uuid, filename text, url text,
  scm_revision text, forge_type_id integer, forge_id text, created timestamp, updated timestamp, extension text,
  state_code integer, exception text);
insert into download_release values
  (6001, 5001, 'd0000000-0000-4000-8000-000000006001', 'left-pad-lite-1.0.0.tgz', 'https://registry.example/left-pad-lite-1.0.0.tgz', null, 34, null, '2016-02-01', '2020-01-01', 'tgz', 1002, null),
  (6002, 5002, 'd0000000-0000-4000-8000-000000006002', 'bsd-tools-1.2-1.el7.src.rpm', 'https://mirror.example/bsd-tools-1.2-1.el7.src.rpm', null, 148, null, '2015-02-01', '2020-01-01', 'rpm', 1002, null),
  (6003, 5003, 'd0000000-0000-4000-8000-000000006003', 'gohttp-1.0.0.zip', 'https://proxy.example/gohttp/@v/v1.0.0.zip', null, 40, null, '2018-02-01', '2020-01-01', 'zip', 1002, null),
  (6004, 5004, 'd0000000-0000-4000-8000-000000006004', 'rhel-util-2.0-1.el8.rpm', 'https://mirror.example/rhel-util-2.0-1.el8.rpm', null, 153, null, '2017-02-01', '2020-01-01', 'rpm', 1002, null);

create table download (download_id bigint primary key, uuid uuid, state_code integer, created timestamp,
  updated timestamp, md5sum text, sha1sum text, size bigint, mimetype text);
insert into download values
  (6001, 'e0000000-0000-4000-8000-000000006001', 1002, '2016-02-01', '2020-01-01', '0cc175b9c0f1b6a831c399e269772661', '26d0700b15982f5a9d1b3e11cdf369f54095ccbb', 4096, 'application/gzip'),
  (6002, 'e0000000-0000-4000-8000-000000006002', 1002, '2015-02-01', '2020-01-01', '92eb5ffee6ae2fec3ad71c777531578f', '6c2580cb4ac6933b776eafb704802f3aaa5bcb2d', 8192, 'application/x-rpm'),
  (6003, 'e0000000-0000-4000-8000-000000006003', 1002, '2018-02-01', '2020-01-01', '4a8a08f09d37b73795649038408b5f33', 'f01b647149129c40a5361e6016d5957f28e815f8', 2048, 'application/zip'),
  (6004, 'e0000000-0000-4000-8000-000000006004', 1002, '2017-02-01', '2020-01-01', '8277e0910d750195b448797616e091ad', '2da662ba5d499b8b4de1a778f3ffc7cc83c498bb', 1024, 'application/x-rpm');

create table license.license (license_id bigint primary key, uuid uuid, name text, spdx_id text);
insert into license.license values
  (3, 'cc875133-df38-4806-9921-473e0ef01a87', 'BSD 2-clause "Simplified" License', 'BSD-2-Clause'),
  (4, '3d238144-44e6-450e-b523-3defbdaed9dc', 'BSD 3-clause "New" or "Revised" License', 'BSD-3-Clause'),
  (5, '9f63ea0e-1486-40ff-844a-1536676b5400', 'BSD 4-clause "Original" or "Old" License', 'BSD-4-Clause'),
  (30, 'ad705c59-6893-4980-bdbf-0837f1823cc4', 'MIT License', 'MIT'),
  (137, '14b0b50b-acd2-4fc8-ac65-3b15f9e58260', 'ISC License', 'ISC');

create table license.license_set_map (license_set_id bigint, license_id bigint, discovered_as text);
insert into license.license_set_map values (3001, 30, null), (3002, 4, null), (3003, 30, null), (3004, 137, null);

create table license.spdx_license_regexes (label text, property text, lic_regex text, xformed_label text,
  license_id bigint, license_uuid uuid);
insert into license.spdx_license_regexes values
  ('MIT', 'full', 'permission is hereby granted, free of charge', 'mit', 30, 'ad705c59-6893-4980-bdbf-0837f1823cc4'),
  ('BSD-3-Clause', 'full', 'redistribution and use in source and binary forms', 'bsd-3-clause', 4, '3d238144-44e6-450e-b523-3defbdaed9dc'),
  ('ISC', 'full', 'permission to use, copy, modify, and/or distribute', 'isc', 137, '14b0b50b-acd2-4fc8-ac65-3b15f9e58260');

create table license.hand_curated_regexes (id bigint primary key, label text, regex text);
insert into license.hand_curated_regexes values
  (1, 'mit', '(?i)permission\s+is\s+hereby\s+granted,\s+free\s+of\s+charge,\s+to\s+any\s+person\s+obtaining\s+a\s+copy'),
  (2, 'bsd-3-clause', '(?i)redistribution\s+and\s+use\s+in\s+source\s+and\s+binary\s+forms[\s\S]{0,800}?neither\s+the\s+name'),
  (3, 'isc', '(?i)permission\s+to\s+use,\s+copy,\s+modify,\s+and(?:/or)?\s+distribute\s+this\s+software\s+for\s+any\s+purpose');

create table license.licenses_not_in_spdx_regexes (license_id bigint, license_uuid uuid, classic_license_id bigint,
  filtered_vsl text, license_vsls_id bigint, is_deleted boolean);
insert into license.licenses_not_in_spdx_regexes values
  (30, 'ad705c59-6893-4980-bdbf-0837f1823cc4', 0, 'licensedunderthemit', 1, false);

-- Release usage keyed by release uuid text (KbSpider.getTopXProjects)
create table kb_analytics.kb_release_usage (releaseid text, usagecount bigint);
insert into kb_analytics.kb_release_usage values
  ('a0000000-0000-4000-8000-000000002001', 500), ('a0000000-0000-4000-8000-000000002002', 40),
  ('a0000000-0000-4000-8000-000000002003', 120), ('a0000000-0000-4000-8000-000000002004', 7);

create table discovery.release (release_id bigint, project_id bigint, state_code integer);
insert into discovery.release values (7003, 8003, 1000);
create table discovery.download (release_id bigint, download_id bigint, state_code integer);
insert into discovery.download values (7003, 6003, 1000);
create table discovery.go_data (project_id bigint, stargazers integer, direct_dependents integer, associated_id bigint, prefix text);
insert into discovery.go_data values (9003, 1200, 35, 8003, 'github.com/acme/gohttp');

-- KB releases without license data (argument of analysis.LicenseResultsAnalysis)
create table analyst.kb_rels_no_data (kb_release_id bigint, uuid uuid, usagecount bigint, num_channels integer);
insert into analyst.kb_rels_no_data values
  (2001, 'a0000000-0000-4000-8000-000000002001', 500, 1), (2002, 'a0000000-0000-4000-8000-000000002002', 40, 1),
  (2003, 'a0000000-0000-4000-8000-000000002003', 120, 1);
