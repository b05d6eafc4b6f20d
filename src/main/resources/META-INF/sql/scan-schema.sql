-- Tables of the scan server's entities (EScan, EScanGroup, ECompositeElement, ECompositeLeaf) on PostgreSQL.
-- Both named constraints are the ones EScanGroup's @DbConstraint turns into messages.

CREATE TABLE scan_scan (
    id                 uuid PRIMARY KEY,
    scan_source_type   text NOT NULL,
    scan_source_id     text NOT NULL,
    host_name          text,
    basedir            text,
    scantime           bigint NOT NULL,
    scanner_version    text,
    signature_version  text,
    timelastmodified   bigint NOT NULL,
    status             integer,
    status_message     text,
    timetoscanms       bigint NOT NULL,
    timetopersistms    bigint NOT NULL,
    created_by_user_id uuid NOT NULL
);

CREATE TABLE scan_scangroup (
    id               uuid PRIMARY KEY,
    base_dir         text NOT NULL,
    host_name        text NOT NULL,
    code_location_id uuid,
    current_scan_id  uuid CONSTRAINT scan_processor_scangroup_scan_id_fk REFERENCES scan_scan (id),
    CONSTRAINT scan_scangroup_unique_group UNIQUE (host_name, base_dir)
);

CREATE TABLE scan_composite_element (
    id                               bigint NOT NULL,
    scan_id                          uuid NOT NULL,
    parent_id                        bigint,
    path                             text,
    name                             text,
    size                             bigint NOT NULL,
    type                             integer,
    sha1                             text,
    clean_sha1                       text,
    md5                              text,
    archive_context                  text,
    distance_from_root               integer,
    distance_from_inner_root         integer,
    deep_file_count                  integer,
    shallow_file_count               integer,
    archive_parent_id                bigint,
    deep_with_size                   text,
    deep_no_size                     text,
    deep_directory_count             integer,
    shallow_with_size                text,
    shallow_no_size                  text,
    shallow_with_size_clear          text,
    shallow_no_size_clear            text,
    virtual_root                     boolean,
    shallow_non_directory_file_count integer,
    shallow_directory_count          integer,
    structure_only                   text,
    component                        text,
    module                           text,
    version                          text,
    PRIMARY KEY (id, scan_id)
);

CREATE TABLE scan_composite_leaf (
    id              bigint NOT NULL,
    scan_id         uuid NOT NULL,
    parent_id       bigint,
    path            text,
    name            text,
    size            bigint NOT NULL,
    type            integer,
    sha1            text,
    clean_sha1      text,
    md5             text,
    archive_context text,
    PRIMARY KEY (id, scan_id)
);
