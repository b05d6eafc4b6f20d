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

CREATE TABLE public.file (
    file_number bigserial PRIMARY KEY,
    path        text NOT NULL,
    md5sum_id   bigint NOT NULL REFERENCES public.file_content
);
