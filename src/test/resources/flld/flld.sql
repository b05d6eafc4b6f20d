-- FLLD sample data in database kb_spider (run from the repository root, after the license tables of schema
-- flld_2012_09_10_11_14 are made from lscan-schema.sql): MIT as license 38, the id the copyright scanner
-- adds the MIT text for; the file extensions the scanner reads; read access for LScanContainer's user.
\set mit `cat src/test/resources/lscan/MIT.txt`
SET search_path = flld_2012_09_10_11_14;
INSERT INTO license_families (name) VALUES ('MIT');
INSERT INTO licenses (license_id, license_family_id, name) VALUES (38, currval('license_families_license_family_id_seq'), 'MIT License');
INSERT INTO license_variants (license_id, name, content) VALUES (38, 'MIT', :'mit');
CREATE TABLE scannable_extensions (extn text PRIMARY KEY);
INSERT INTO scannable_extensions VALUES ('c'), ('cc'), ('cpp'), ('h'), ('java'), ('js'), ('md'), ('py'), ('scala'), ('sh'), ('txt');
GRANT USAGE ON SCHEMA flld_2012_09_10_11_14 TO lscan_user;
GRANT SELECT ON ALL TABLES IN SCHEMA flld_2012_09_10_11_14 TO lscan_user;
