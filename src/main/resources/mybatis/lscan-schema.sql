-- License scanner tables for PostgreSQL, as the statements in LicenseDB.xml use them.
-- License knowledge lives in schema lscan2 (the default license-db-schema); stored files in public.

CREATE SCHEMA IF NOT EXISTS lscan2;

CREATE TABLE lscan2.license_families (
    license_family_id serial PRIMARY KEY,
    name              text NOT NULL,
    notes             text,
    dump_dir          text
);

CREATE TABLE lscan2.licenses (
    license_id        serial PRIMARY KEY,
    license_family_id int NOT NULL REFERENCES lscan2.license_families,
    name              text NOT NULL,
    notes             text,
    dump_dir          text
);

-- fingerprint_state: 0 not fingerprinted yet, 1 being fingerprinted, 2 fingerprinted (LScanFPDaemon)
CREATE TABLE lscan2.license_variants (
    license_variant_id serial PRIMARY KEY,
    license_id         int NOT NULL REFERENCES lscan2.licenses,
    name               text NOT NULL,
    notes              text,
    content            text NOT NULL,
    dump_file          text,
    fingerprint_state  int NOT NULL DEFAULT 0
);

CREATE SEQUENCE lscan2.fingerprint_id_seq;

CREATE TABLE lscan2.fingerprints (
    fingerprint_id     int PRIMARY KEY,
    license_variant_id int NOT NULL REFERENCES lscan2.license_variants,
    fingerprint        bigint NOT NULL,
    idx                int NOT NULL,
    start_line         int,
    end_line           int,
    filtered_text      text,
    orig_text          text,
    start_byte         int,
    end_byte           int
);

-- the fingerprints the scanners load
CREATE TABLE lscan2.working_fingerprints (LIKE lscan2.fingerprints INCLUDING ALL);

CREATE TABLE lscan2.license_vsls (
    license_vsls_id serial PRIMARY KEY,
    license_id      int NOT NULL REFERENCES lscan2.licenses,
    vsl             bytea NOT NULL
);

CREATE TABLE lscan2.license_family_vsls (
    license_family_vsls_id serial PRIMARY KEY,
    license_family_id      int NOT NULL REFERENCES lscan2.license_families,
    vsl                    bytea NOT NULL
);

CREATE TABLE lscan2.standard_licenses (
    standard_license_id text PRIMARY KEY,
    license_id          int NOT NULL REFERENCES lscan2.licenses,
    compromise          boolean NOT NULL DEFAULT false
);

-- stored files: one row per distinct content, one row per file path
CREATE TABLE public.file_content (
    md5sum_id bigserial PRIMARY KEY,
    md5sum    text NOT NULL UNIQUE,
    content   bytea NOT NULL,
    file_size bigint NOT NULL
);

-- state 905: stored and readable (LScanD skips files of a download in other states)
CREATE TABLE public.file (
    file_number bigserial PRIMARY KEY,
    path        text NOT NULL,
    md5sum_id   bigint NOT NULL REFERENCES public.file_content,
    download_id int,
    state       int NOT NULL DEFAULT 905
);

-- results (results-db-schema, public by default): one row per scanned md5sum and license, VSL or VSL
-- family found (license 0 when none), and the archive of first finds. LScanBatchRunner copies the first
-- three into a schema lscan_batch_results_<table> per work queue table.
CREATE TABLE public.scanned_licenses_per_md5sum (
    md5sum             text,
    md5sum_id          bigint,
    license_id         int,
    license_variant_id int,
    match_strength     double precision,
    version_run_id     int,
    start_byte         int,
    end_byte           int,
    region             int,
    special_note_id    int,
    match_time         timestamp DEFAULT now()
);

CREATE TABLE public.scanned_vsls_per_md5sum (
    md5sum             text,
    md5sum_id          bigint,
    license_id         int,
    license_vsls_id    int,
    version_run_id     int,
    start_byte         int,
    end_byte           int,
    region             int,
    special_note_id    int,
    vsl_detection_time timestamp DEFAULT now()
);

CREATE TABLE public.scanned_vsl_fams_per_md5sum (
    md5sum                 text,
    md5sum_id              bigint,
    license_family_id      int,
    license_family_vsls_id int,
    version_run_id         int,
    start_byte             int,
    end_byte               int,
    region                 int,
    special_note_id        int,
    vsl_detection_time     timestamp DEFAULT now()
);

CREATE TABLE public.archive_scanned_licenses_per_md5sum (LIKE public.scanned_licenses_per_md5sum INCLUDING DEFAULTS,
    PRIMARY KEY (md5sum, license_id, license_variant_id, version_run_id));
CREATE TABLE public.archive_scanned_vsls_per_md5sum (LIKE public.scanned_vsls_per_md5sum INCLUDING DEFAULTS);
CREATE UNIQUE INDEX aslpm_many_vsls_per_md5sum_and_version_run_idx
    ON public.archive_scanned_vsls_per_md5sum (md5sum, license_id, license_vsls_id, version_run_id);
CREATE TABLE public.archive_scanned_vsl_fams_per_md5sum (LIKE public.scanned_vsl_fams_per_md5sum INCLUDING DEFAULTS);
CREATE UNIQUE INDEX aslpm_many_vsl_fams_per_md5sum_and_vr_idx
    ON public.archive_scanned_vsl_fams_per_md5sum (md5sum, license_family_id, license_family_vsls_id, version_run_id);

-- LScanD2: md5sum IDs scanned per version run, and one row per pass (license-db-schema-current)
CREATE TABLE lscan2.md5sum_ids_scanned (
    md5sum_id      bigint NOT NULL,
    version_run_id int NOT NULL,
    PRIMARY KEY (md5sum_id, version_run_id)
);

CREATE TABLE lscan2.md5sum_id_lo_watermark_per_iteration (
    min_md5sum_id                          bigint,
    version_run_id                         int,
    iteration_time                         bigint,
    batch_size                             bigint,
    num_md5sums_processed_in_whole_run     bigint,
    num_md5sums_processed_since_last_email bigint,
    local_host                             text,
    recorded_at                            timestamp DEFAULT now()
);

-- LScanBatchRunner: the work queue; each job is an md5sum ID range of a sources table schema_name.table_name
-- (md5sum_id, md5sum, content, file_size, as public.file_content). state: open, claimed, finished.
CREATE SCHEMA IF NOT EXISTS lscan_batch_control;

CREATE TABLE lscan_batch_control.work_queue (
    schema_name     text NOT NULL,
    table_name      text NOT NULL,
    first_md5sum_id bigint NOT NULL,
    last_md5sum_id  bigint NOT NULL,
    state           text NOT NULL DEFAULT 'open',
    PRIMARY KEY (schema_name, table_name, first_md5sum_id)
);

-- LScanD: downloads (state 820 blessed_ok, 805 unpacked_ok) and its queue of downloads to scan
-- (state 7200 not scanned, 7201 being scanned, 7202 scanned, 7204 recording failed, 7208 not blessed)
CREATE TABLE public.download (
    download_id int PRIMARY KEY,
    state       int NOT NULL
);

CREATE TABLE public.downloads_to_scan (
    download_id    int PRIMARY KEY,
    state          int NOT NULL DEFAULT 7200,
    priority       int NOT NULL DEFAULT 1,
    scan_group_id  int NOT NULL DEFAULT 0,
    version_run_id int,
    hostname       text,
    process_name   text,
    thread_name    text,
    start_time     timestamp,
    stop_time      timestamp
);

CREATE TABLE public.lscan_version (
    version_number int PRIMARY KEY,
    description    text
);

CREATE TABLE public.version_run (
    version_run_id                       int PRIMARY KEY,
    version_number                       int REFERENCES public.lscan_version,
    max_file_size                        bigint,
    suppress_below                       double precision,
    suppress_above                       double precision,
    min_allowable_region_size            int,
    license_db_schema                    text,
    fps_for_variant_weight               double precision,
    largest_bucket_size_weight           double precision,
    delta_wiggle_room                    int,
    dashboardable                        boolean,
    override_fp_results_with_vsl_results boolean,
    expand_multi_license_finds           boolean,
    lic_idx_delta                        int,
    hostname                             text,
    process_name                         text,
    start_time                           timestamp DEFAULT now(),
    stop_time                            timestamp
);

CREATE TABLE public.processes (
    hostname       text,
    process_name   text,
    pid            int,
    version_run_id int,
    start_time     timestamp DEFAULT now()
);

-- desired_state is set by an operator (running, paused, stopped); actual_state by the thread
CREATE TABLE public.threads (
    hostname       text,
    process_name   text,
    thread_name    text,
    version_run_id int,
    download_id    int,
    desired_state  text NOT NULL DEFAULT 'running',
    actual_state   text
);

CREATE TABLE public.scan_metrics (
    download_id                                    int,
    version_run_id                                 int,
    jvm_mem_use                                    bigint,
    start_time                                     timestamp,
    stop_time                                      timestamp,
    total_time_to_scan_files_java                  bigint,
    total_time_to_save_results_in_ram_java         bigint,
    total_time_to_fetch_files_db                   bigint,
    total_time_to_insert_vsl_results_db            bigint,
    total_time_to_insert_vsl_family_results_db     bigint,
    total_time_to_insert_match_strength_results_db bigint
);

-- a license made of several licenses: LScanD records a find of it for each component too
CREATE TABLE public.multi_license_components (
    license_id           int NOT NULL,
    component_license_id int NOT NULL
);
